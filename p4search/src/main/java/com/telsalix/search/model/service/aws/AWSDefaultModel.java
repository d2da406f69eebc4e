/*
 * Builds AWS SDK clients for subclasses from the host and key that each subclass supplies.
 * getCredentials splits the key into an access key id and a secret, and getRegion turns the host
 * string into a Region. Both client factories call these two on every call, so each call returns a
 * new client that the caller must close. Invalid input reaches callers as HSRequestException.
 */
package com.telsalix.search.model.service.aws;

import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.service.IServiceModel;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.rekognition.RekognitionClient;

/**
 * Default model for retrieving basic credentials for AWS services
 */
public abstract class AWSDefaultModel implements IServiceModel {

    protected AwsCredentialsProvider getCredentials() throws HSRequestException {
        // A key such as "id:secret" gives two parts. A key with no colon, an empty secret ("id:",
        // whose trailing empty part split drops) or a colon inside the secret gives another count
        // and is rejected.
        String[] parts = getKey().split(":");
        if (parts.length != 2) {
            throw new HSRequestException("hs.badCredential");
        }
        AwsBasicCredentials credentials = AwsBasicCredentials.create(parts[0], parts[1]);
        return StaticCredentialsProvider.create(credentials);
    }

    protected Region getRegion() throws HSRequestException {
        try {
            return Region.of(getHost());
        } catch (IllegalArgumentException e) {
            // The SDK's IllegalArgumentException is wrapped so callers of this class only have to
            // handle HSRequestException.
            throw new HSRequestException(e);
        }
    }

    protected RekognitionClient getRekognitionClient() throws HSRequestException {
        // The region is resolved before the credentials in this chain, so a bad host is reported
        // before a bad key.
        return RekognitionClient
                .builder()
                .region(getRegion())
                .credentialsProvider(getCredentials())
                .build();
    }

    protected LambdaClient getLambdaClient() throws HSRequestException {
        return LambdaClient
                .builder()
                .region(getRegion())
                .credentialsProvider(getCredentials())
                .build();
    }
}
