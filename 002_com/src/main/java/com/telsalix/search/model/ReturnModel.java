/*
 * Builds the status-plus-data envelope that request handlers send back as JSON. Most static
 * factories pick an HTTP code and go through a private constructor. That constructor sets the
 * response content type and status on the Javalin context, stores a StatusModel, serialises the
 * whole object with ctx.json, and logs an error for codes of 400 and above. String messages first
 * pass through Message.decode with the context, while the exception variants use the exception's
 * localized message as is. The ok variants instead build the object without touching the context
 * and, when one is given, write the toJson output themselves; getModel converts the held data back
 * into a typed object.
 */
package com.telsalix.search.model;

import com.google.gson.Gson;
import com.telsalix.search.exception.Message;

import io.javalin.http.Context;
import io.javalin.http.HandlerType;
import io.javalin.http.HttpStatus;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * For setting return statuses and result data
 *
 */
public class ReturnModel extends DefaultModel {

    private final static Logger LOGGER = LoggerFactory.getLogger(ReturnModel.class);

    public final static String MESSAGE_SPLIT = "^";
    /**
     * Code and message pair, assigned by every constructor except the no-argument one.
     */
    private StatusModel status;
    /**
     * Payload carried next to the status; only the ok, badConfig and setData paths assign it.
     */
    private Object data;

    public ReturnModel() {
    }

    /**
     * A String argument binds to this overload rather than setData(Object); both store into the
     * same field.
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * Writes the response as a side effect: status and content type go on the context, then
     * ctx.json serialises this object, so the status field has to be assigned before that call for
     * it to appear in the body.
     */
    private ReturnModel(int code, String message, Context ctx) {
        ctx.contentType("application/json");
        ctx.status(code);
        String decoded = Message.decode(ctx, message);
        this.status = new StatusModel(code, decoded);
        ctx.json(this);
        if (code >= 400) {
            LOGGER.error("Error status: " + this.status + " - " + decoded);
        }
    }

    /**
     * Same sequence as the String constructor, but the text comes straight from
     * getLocalizedMessage without Message.decode.
     */
    private ReturnModel(int code, Exception e, Context ctx) {
        String message = e.getLocalizedMessage();
        ctx.contentType("application/json");
        ctx.status(code);
        this.status = new StatusModel(code, message);
        ctx.json(this);
        if (code >= 400) {
            LOGGER.error("Error status: " + this.status + " - " + message);
        }
    }

    /**
     * Touches no context, so nothing is written to the response; callers that need output must
     * write it themselves, as ok(Object, Context) does.
     */
    private ReturnModel(int code, String message) {
        this.status = new StatusModel(code, message);
    }

    /**
     * Returns a 200 model without writing anything to a response, for callers that only need the
     * object.
     */
    public static ReturnModel ok() {
        return new ReturnModel(HttpStatus.OK.getCode(), "OK");
    }

    public static ReturnModel created(Context ctx) {
        return new ReturnModel(HttpStatus.CREATED.getCode(), "Created", ctx);
    }

    public static ReturnModel accepted(Context ctx) {
        return new ReturnModel(HttpStatus.ACCEPTED.getCode(), "Accepted", ctx);
    }

    /**
     * Sets data before serialising so the payload is part of the body, and writes with ctx.result
     * using the toJson string rather than ctx.json.
     */
    public static ReturnModel ok(Object data, Context ctx) {
        ReturnModel model = new ReturnModel(HttpStatus.OK.getCode(), "OK");
        model.data = data;
        ctx.status(HttpStatus.OK);
        ctx.result(model.toJson());
        return model;
    }

    /**
     * Same as ok(Object, Context) with a null payload.
     */
    public static ReturnModel ok(Context ctx) {
        return ok(null, ctx);
    }

    public static ReturnModel badConfig(Object data, Context ctx) {
        ReturnModel model = new ReturnModel(HttpStatus.SERVICE_UNAVAILABLE.getCode(), "Service Unavailable", ctx);
        model.data = data;
        return model;
    }

    public static ReturnModel badRequest(String message, Context ctx) {
        return new ReturnModel(HttpStatus.BAD_REQUEST.getCode(), message, ctx);
    }

    public static ReturnModel unauthorized(String message, Context ctx) {
        return new ReturnModel(HttpStatus.UNAUTHORIZED.getCode(), message, ctx);
    }

    public static ReturnModel notFound(String message, Context ctx) {
        return new ReturnModel(HttpStatus.NOT_FOUND.getCode(), message, ctx);
    }

    private static ReturnModel alreadyExists(String message, Context ctx) {
        return new ReturnModel(HttpStatus.CONFLICT.getCode(), message, ctx);
    }

    public static ReturnModel error(String message, Context ctx) {
        return new ReturnModel(HttpStatus.INTERNAL_SERVER_ERROR.getCode(), message, ctx);
    }

    public static ReturnModel queryError(String message, Context ctx) {
        return new ReturnModel(HttpStatus.BAD_REQUEST.getCode(), message, ctx);
    }

    public static ReturnModel rateLimit(String message, Context ctx) {
        return new ReturnModel(HttpStatus.TOO_MANY_REQUESTS.getCode(), message, ctx);
    }

    /**
     * Logs the full exception, then sends a 500 whose message is the localized message, a newline
     * and the complete stack trace, e.g. "boom" followed by "java.lang.IllegalStateException:
     * boom" and its frames.
     */
    public static ReturnModel unknown(Exception e, Context ctx) {
        LOGGER.error("Unknown Exception: " + e.getLocalizedMessage(), e);
        String stack = ExceptionUtils.getStackTrace(e);
        String message = e.getLocalizedMessage() + "\n" + stack;
        return new ReturnModel(HttpStatus.INTERNAL_SERVER_ERROR.getCode(), message, ctx);
    }

    public static ReturnModel badRequest(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.BAD_REQUEST.getCode(), e, ctx);
    }

    public static ReturnModel unauthorized(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.UNAUTHORIZED.getCode(), e, ctx);
    }

    public static ReturnModel notFound(Exception e, Context ctx) {
        // For an OPTIONS request whose status is already 200, answers through ok(ctx) with no
        // payload instead of a 404; any other method or status falls through to the 404 response.
        if ((ctx.method() == HandlerType.OPTIONS)) {
            switch (ctx.status()) {
                case OK:
                    return ok(ctx);
                default:
                    break;
            }
        }
        return new ReturnModel(HttpStatus.NOT_FOUND.getCode(), e, ctx);
    }

    public static ReturnModel alreadyExists(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.CONFLICT.getCode(), e, ctx);
    }

    public static ReturnModel error(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.INTERNAL_SERVER_ERROR.getCode(), e, ctx);
    }

    public static ReturnModel unavailable(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.SERVICE_UNAVAILABLE.getCode(), e, ctx);
    }

    public static ReturnModel queryError(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.BAD_REQUEST.getCode(), e, ctx);
    }

    public static ReturnModel rateLimit(Exception e, Context ctx) {
        return new ReturnModel(HttpStatus.TOO_MANY_REQUESTS.getCode(), e, ctx);
    }


    public StatusModel getStatus() {
        return this.status;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Converts the stored payload by serialising it with Gson and parsing it back as classType, so
     * a map with key name becomes an object whose name field holds that value; a null payload
     * serialises to null and yields null.
     */
    public <T> T getModel(Class<T> classType) {
        Gson gson = new Gson();
        String json = gson.toJson(data);
        return gson.fromJson(json,classType);
    }

}
