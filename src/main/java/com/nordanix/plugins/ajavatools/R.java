package com.nordanix.plugins.ajavatools;

/**
 * Definition of constants to access resources in AJavaTools.
 */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int data_restored = 2131755130;

        public static final int invalid_signature = 2131755296;

        // prompts
        public static final int notification_prompt_title = 2131755309;
        public static final int notification_prompt_message = 2131755308;
        public static final int notification_prompt_button_yes = 2131755307;
        public static final int notification_prompt_button_no = 2131755306;

        // exit prompt
        public static final int exit_prompt_title = 2131755136;
        public static final int exit_prompt_message = 2131755135;
        public static final int exit_prompt_button_exit = 2131755134;
        public static final int exit_prompt_button_cancel = 2131755133;
    }

    public static final class layout {
        private layout() {
        }

        // MediaRouter UI
        public static final int cast_list = 2131492894;
        public static final int cast_seekbar = 2131492895;
    }

    public static final class id {
        private id() {
        }

        // MediaRouter UI
        public static final int volumeSlider = 2131296743;
    }

    public static final class drawable {
        private drawable() {
        }

        // MediaRouter UI
        public static final int ic_cast_white = 2131230927;
        public static final int ic_audiotrack = 2131230926;
    }

    public static final class array {
        private array() {
        }

        public static final int amiscutils_licenses = 2130903040;
    }
}
