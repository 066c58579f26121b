// Stand-in for the AWS mobile SDK's Cognito credentials provider: keeps the identity pool settings it is
// given; with no sign-in service to ask, its credentials are anonymous.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {
    private final String mAccountId;
    private final String mIdentityPoolId;
    private final String mUnauthRoleArn;
    private final String mAuthRoleArn;
    private final Regions mRegion;

    public CognitoCachingCredentialsProvider(Context context, String accountId, String identityPoolId,
                                             String unauthRoleArn, String authRoleArn, Regions region) {
        mAccountId = accountId;
        mIdentityPoolId = identityPoolId;
        mUnauthRoleArn = unauthRoleArn;
        mAuthRoleArn = authRoleArn;
        mRegion = region;
    }

    @Override
    public AWSCredentials getCredentials() {
        return new AnonymousAWSCredentials();
    }

    @Override
    public void refresh() {
    }
}
