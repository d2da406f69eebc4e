/*
 * Registers request filters and exception-to-response mappings on a Javalin instance; both static
 * methods only add handlers, so they must run before the server starts. responses logs each HTTP
 * request, enforces a per-minute global rate limit read from ServiceConfiguration, and logs
 * WebSocket connects and errors. exceptions maps exception types thrown by handlers or filters to
 * ReturnModel responses.
 */
package com.telsalix.search;

import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.google.gson.JsonSyntaxException;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.exception.HSElasticException;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.exception.HSRequestException;
import com.telsalix.search.exception.HSUnauthorized;
import com.telsalix.search.model.ReturnModel;

import io.javalin.Javalin;
import io.javalin.http.HttpResponseException;
import io.javalin.http.HttpStatus;
import io.javalin.http.util.NaiveRateLimit;
import io.javalin.router.EndpointNotFound;
import io.javalin.validation.ValidationError;
import io.javalin.validation.ValidationException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavalinFilters {

    private final static Logger LOGGER = LoggerFactory.getLogger(JavalinFilters.class);

    /**
     * The limit is fetched inside the handler on each request, not once when it is registered.
     */
    public static void responses(Javalin javalin) {
        // global rate limit
        javalin.before(ctx -> {
            LOGGER.info(ctx.method() + " " + ctx.path());

            int limit = ServiceConfiguration.getGlobalRateLimit();
            // A limit of zero or less turns rate limiting off and leaves out the header; once the
            // limit is exceeded the call below throws, so the header is only set on requests that
            // pass.
            if (limit > 0) {
                // With a limit of 60, a 61st request from the same client within one minute throws
                // an HttpResponseException, which exceptions maps to ReturnModel::rateLimit.
                NaiveRateLimit.requestPerTimeUnit(ctx, limit, TimeUnit.MINUTES);
                // allows the client to adjust its request rate before hitting the rate
                // limit
                ctx.header("X-RateLimit-Limit", String.valueOf(limit));
            }

        });

        // WebSocket connections get no rate limiting, only logging.
        javalin.wsBefore(ws -> {
            ws.onConnect(ctx -> {
                String path = ctx.matchedPath();
                LOGGER.info(path);
            });
            ws.onError(ctx -> {
                LOGGER.error(ctx.error().getLocalizedMessage());
            });
        });
    }

    /**
     * Javalin picks the handler for the closest class in the thrown exception's hierarchy, so the
     * Exception mapping only answers for types with no more specific entry, whatever the
     * registration order.
     */
    public static void exceptions(Javalin javalin) {
        // general exception handling
        javalin.exception(Exception.class, ReturnModel::unknown);

        // Project Exceptions
        javalin.exception(HSUnauthorized.class, ReturnModel::unauthorized);
        javalin.exception(HSModelException.class, ReturnModel::badRequest);
        javalin.exception(HSElasticException.class, ReturnModel::badRequest);
        javalin.exception(HSRequestException.class, ReturnModel::badRequest);
        javalin.exception(HSException.class, ReturnModel::error);

        // validate body error
        javalin.exception(JsonSyntaxException.class, ReturnModel::badRequest);
        // Unlike the other mappings, this writes the response itself: it logs every field's
        // messages, then returns the whole field-to-errors map as JSON with status 400.
        javalin.exception(ValidationException.class, (e, ctx) -> {
            // log each validation error with the request it came from
            String msg = ("Validation Error: " + ctx.method() + " " + ctx.path() + " ");
            Map<String, List<ValidationError<Object>>> errors = e.getErrors();
            for (String field : errors.keySet()) {
                List<ValidationError<Object>> bodyErrors = errors.get(field);
                for (ValidationError<Object> v : bodyErrors) {
                    LOGGER.error(msg + field + " - " + v.getMessage());
                }
            }
            ctx.json(e.getErrors()).status(HttpStatus.BAD_REQUEST);
        });

        // we will get this if we exceed our rate limit
        javalin.exception(HttpResponseException.class, ReturnModel::rateLimit);
        javalin.exception(TokenExpiredException.class, ReturnModel::unauthorized);
        // Expired tokens and any other JWT verification failure end in the same unauthorized
        // response.
        javalin.exception(JWTVerificationException.class, ReturnModel::unauthorized);

        javalin.exception(HSNotFoundException.class, ReturnModel::notFound);
        // A missing resource and a path with no route both end in ReturnModel::notFound.
        javalin.exception(EndpointNotFound.class, ReturnModel::notFound);
    }
}
