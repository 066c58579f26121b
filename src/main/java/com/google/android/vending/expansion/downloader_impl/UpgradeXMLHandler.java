package com.google.android.vending.expansion.downloader_impl;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the forced-upgrade file, e.g.
 * {@code <upgrade><obsolete versionName="1.0" versionCode="1" frequency="force" url="..." message="..."/></upgrade>}:
 * one entry per obsolete version in five parallel lists; a missing attribute gives null.
 */
public class UpgradeXMLHandler extends DefaultHandler {
    final List<String> upgradeFrequency = new ArrayList<>();
    final List<String> upgradeVersionName = new ArrayList<>();
    final List<String> upgradeVersionCode = new ArrayList<>();
    final List<String> upgradeURL = new ArrayList<>();
    final List<String> upgradeMessage = new ArrayList<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        if ("obsolete".equals(name)) {
            upgradeFrequency.add(attributes.getValue("frequency"));
            upgradeVersionName.add(attributes.getValue("versionName"));
            upgradeVersionCode.add(attributes.getValue("versionCode"));
            upgradeURL.add(attributes.getValue("url"));
            upgradeMessage.add(attributes.getValue("message"));
        }
    }
}
