/*
 * Attaches cross-cutting behaviour to a Javalin instance: request logging with an optional global
 * rate limit, a Content-Security-Policy header for swagger pages, and a mapping from exception
 * types to ReturnModel responses. Each method only registers handlers on the instance passed in.
 * The exception mapping turns application, JSON, validation, JWT, rate-limit and routing
 * exceptions into specific HTTP responses, with a catch-all for anything else.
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
import com.telsalix.search.exception.HSResourceException;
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
	
	
	private static final Logger LOGGER = LoggerFactory.getLogger(JavalinFilters.class);
	
	/**
	 * Before all requests, writes the request to the log and applies the
	 * global rate limit if one is configured.
	 * 
	 * Websocket connections and errors are logged.
	 */
	public static void responses(Javalin javalin) {
		
		javalin.before(ctx -> {
			LOGGER.info(ctx.method() + " " + ctx.path());
			// The limit is looked up on every request; zero or a negative value skips rate
			// limiting entirely.
			int limit = ServiceConfiguration.getGlobalRateLimit();
			if (limit > 0) {
				// NaiveRateLimit throws an HttpResponseException once a client exceeds the
				// per-minute count, which exceptions maps to ReturnModel.rateLimit; the header is
				// set only on requests that pass.
				NaiveRateLimit.requestPerTimeUnit(ctx, limit, TimeUnit.MINUTES);
				ctx.header("X-RateLimit-Limit", String.valueOf(limit));
			}
		});
		
		javalin.wsBefore(ws -> {
			// For websockets only the matched path on connect and the error message are logged;
			// messages and closes are not.
			ws.onConnect(ctx -> {
				LOGGER.info(ctx.matchedPath());
			});
			ws.onError(ctx -> {
				LOGGER.error(ctx.error().getLocalizedMessage());
			});
			
		});
	}
	
	/**
	 * If path is swagger add the Content-Security-Policy header to the response.
	 */
	public static void swagger(Javalin javalin) {
		javalin.before(ctx -> {
			if (ctx.path().startsWith("/swagger")) {
				// The policy value is fetched from JavalinSetup.swaggerCSP on each matching
				// request, and paths not starting with /swagger get no such header.
				ctx.header("Content-Security-Policy", JavalinSetup.swaggerCSP());
			}
		});
	}
	
	/**
	 * Handle any application specific filters for exception handling.
	 * Include javalin exceptions.
	 */
	public static void exceptions(Javalin javalin) {
		
		// Javalin uses the handler for the closest superclass of the thrown exception, so this one
		// only catches types with no more specific entry below, and HSException likewise covers
		// application exceptions not listed separately.
		javalin.exception(Exception.class, ReturnModel::unknown);
		javalin.exception(HSUnauthorized.class, ReturnModel::unauthorized);
		javalin.exception(HSModelException.class, ReturnModel::badRequest);
		javalin.exception(HSElasticException.class, ReturnModel::badRequest);
		javalin.exception(HSRequestException.class, ReturnModel::badRequest);
		javalin.exception(HSResourceException.class, ReturnModel::unavailable);
		javalin.exception(HSException.class, ReturnModel::error);
		javalin.exception(JsonSyntaxException.class, ReturnModel::badRequest);
		// Each field's messages are logged one line apiece, then the whole error map is returned
		// as the JSON body with status 400; e.g. two failures on one field give two log lines.
		javalin.exception(ValidationException.class, (e, ctx) -> {
	    	String msg = "Validation Error: " + ctx.method() + " " + ctx.path() + " ";
			Map<java.lang.String,java.util.List<ValidationError<Object>>> errors = e.getErrors();
			for (String field: errors.keySet()) {
				List<ValidationError<Object>> bodyErrors = errors.get(field);
				for (ValidationError<Object> v : bodyErrors) {
					LOGGER.error(msg + field + " - " + v.getMessage());
				}
			}
	    	ctx.json(e.getErrors()).status(HttpStatus.BAD_REQUEST);
		});
		// Every HttpResponseException, including the rate-limit rejection, is answered by
		// ReturnModel.rateLimit.
		javalin.exception(HttpResponseException.class, ReturnModel::rateLimit);
		// Expired tokens and otherwise invalid tokens both end in the unauthorized response.
		javalin.exception(TokenExpiredException.class, ReturnModel::unauthorized);
		javalin.exception(JWTVerificationException.class, ReturnModel::unauthorized);
		// An application not-found and a request to an unmatched route both produce the not-found
		// response.
		javalin.exception(HSNotFoundException.class, ReturnModel::notFound);
		javalin.exception(EndpointNotFound.class, ReturnModel::notFound);
	}
}
