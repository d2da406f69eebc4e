/*
 * Sends render requests to a fixed AWS Lambda function, using a client built from the render host
 * and key. render serialises the request to JSON, invokes the function synchronously, logs the raw
 * reply and reports success. isUp only checks that the configured region is listed for Lambda in
 * the SDK's metadata; it does not call the function.
 */
package com.telsalix.search.model.service.aws;

import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.model.RenderRequestModel;
import com.telsalix.search.model.service.IRenderModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.services.lambda.LambdaClient;
import software.amazon.awssdk.services.lambda.model.InvokeRequest;
import software.amazon.awssdk.services.lambda.model.InvokeResponse;

public class AWSRenderService extends AWSDefaultModel implements IRenderModel {

    private static final String LAMBDA = "p4search-render-add-sqs";
    private static final Logger LOGGER = LoggerFactory.getLogger(AWSRenderService.class);

    @Override
    public String getName() {
        return "AWS Lambda - Rendering service";
    }

    @Override
    public String getHost() {
        return ServiceConfiguration.getRenderHost();
    }

    @Override
    public String getLang() {
        // No language setting applies to rendering, so none is supplied.
        return null;
    }

    @Override
    public String getKey() {
        return ServiceConfiguration.getRenderKey();
    }

    @Override
    public boolean render(RenderRequestModel renderRequestModel) throws HSRequestException {
        LambdaClient lambda = getLambdaClient();
        String json = renderRequestModel.toJson();
        SdkBytes payload = SdkBytes.fromUtf8String(json);
        InvokeRequest request = InvokeRequest
                .builder()
                .functionName(LAMBDA)
                .payload(payload)
                .build();
        InvokeResponse response;
        // Try-with-resources closes the client right after the single invoke. The response is
        // still read after the block because its payload is held as SdkBytes.
        try (lambda) {
            response = lambda.invoke(request);
        }
        String reply = response.payload().asUtf8String();
        LOGGER.info(reply);
        // The reply is only logged. The result is true whenever invoke returns without throwing.
        return true;
    }

    @Override
    public boolean isUp() {
        try {
            // Any failure while resolving the region is logged and reported as down rather than
            // thrown.
            return LambdaClient.serviceMetadata().regions().contains(getRegion());
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
            return false;
        }
    }


}
