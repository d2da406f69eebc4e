/*
 * Builds the JSON envelope returned by the HTTP handlers: a StatusModel with code and message,
 * plus an optional data payload. Most static factories go through one of two private constructors
 * that write the response themselves. They set the JSON content type, the status and a body via
 * ctx.json, and log an error for codes of 400 or more. The plain ok() uses a constructor that
 * touches no context, and ok(data, ctx) and badConfig write the body again after adding data.
 * getModel turns a data payload back into a typed object.
 */
package com.telsalix.search.model;

import com.google.gson.Gson;
import com.telsalix.search.exception.Message;

import io.javalin.http.Context;
import io.javalin.http.HandlerType;
import io.javalin.http.HttpStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The return model used to display json error messages
 */
public class ReturnModel extends DefaultModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReturnModel.class);

    public static final String MESSAGE_SPLIT = "^";

    private StatusModel status;
    private Object data;

    public ReturnModel() {
    }

    public void setData(final String data) {
        this.data = data;
    }

    /**
     * String messages pass through Message.decode with the request context before being stored and
     * logged. The exception constructor below uses the exception's localized message as is.
     */
    private ReturnModel(final int code, final String message, final Context ctx) {
        ctx.contentType("application/json");
        ctx.status(code);
        final String decoded = Message.decode(ctx, message);
        status = new StatusModel(code, decoded);
        // The body is serialized at this point, so data assigned after construction is missing
        // from it unless the caller writes the body again.
        ctx.json(this);
        if (code >= 400) {
            LOGGER.error("Error status: " + status + " - " + decoded);
        }
    }

    private ReturnModel(final int code, final Exception e, final Context ctx) {
        final String message = e.getLocalizedMessage();
        ctx.contentType("application/json");
        ctx.status(code);
        status = new StatusModel(code, message);
        ctx.json(this);
        if (code >= 400) {
            LOGGER.error("Error status: " + status + " - " + message);
        }
    }

    /**
     * Builds only the status and writes nothing to a response, so the caller has to send it.
     */
    private ReturnModel(final int code, final String msg) {
        status = new StatusModel(code, msg);
    }

    public static ReturnModel ok() {
        return new ReturnModel(HttpStatus.OK.getCode(), "OK");
    }

    public static ReturnModel created(final Context ctx) {
        return new ReturnModel(HttpStatus.CREATED.getCode(), "Created", ctx);
    }

    public static ReturnModel accepted(final Context ctx) {
        return new ReturnModel(HttpStatus.ACCEPTED.getCode(), "Accepted", ctx);
    }

    public static ReturnModel noContent(final Context ctx) {
        return new ReturnModel(HttpStatus.NO_CONTENT.getCode(), "No Content", ctx);
    }

    public static ReturnModel ok(final Object data, final Context ctx) {
        // Uses the context-free constructor, so the body is written only once, here, after data is
        // set. ok(ctx) passes null data.
        final ReturnModel model = new ReturnModel(HttpStatus.OK.getCode(), "OK");
        model.data = data;
        ctx.status(HttpStatus.OK);
        ctx.result(model.toJson());
        return model;
    }

    public static ReturnModel ok(final Context ctx) {
        return ok(null, ctx);
    }

    public static ReturnModel badConfig(final Object data, final Context ctx) {
        // The constructor has already written a 503 body without data. Setting data and then
        // calling ctx.result sets the body again, this time with the payload.
        final ReturnModel model = new ReturnModel(HttpStatus.SERVICE_UNAVAILABLE.getCode(), "Service Unavailable", ctx);
        model.data = data;
        ctx.result(model.toJson());
        return model;
    }

    public static ReturnModel badRequest(final String msg, final Context ctx) {
        return new ReturnModel(HttpStatus.BAD_REQUEST.getCode(), msg, ctx);
    }

    public static ReturnModel unauthorized(final String msg, final Context ctx) {
        return new ReturnModel(HttpStatus.UNAUTHORIZED.getCode(), msg, ctx);
    }

    public static ReturnModel notFound(final String msg, final Context ctx) {
        return new ReturnModel(HttpStatus.NOT_FOUND.getCode(), msg, ctx);
    }

    private static ReturnModel alreadyExists(final String msg, final Context ctx) {
        return new ReturnModel(HttpStatus.CONFLICT.getCode(), msg, ctx);
    }

    public static ReturnModel error(final String msg, final Context ctx) {
        return new ReturnModel(HttpStatus.INTERNAL_SERVER_ERROR.getCode(), msg, ctx);
    }

    /**
     * Same 400 status as badRequest; only the factory name differs.
     */
    public static ReturnModel queryError(final String msg, final Context ctx) {
        return new ReturnModel(HttpStatus.BAD_REQUEST.getCode(), msg, ctx);
    }

    public static ReturnModel rateLimit(final String msg, final Context ctx) {
        return new ReturnModel(HttpStatus.TOO_MANY_REQUESTS.getCode(), msg, ctx);
    }

    /**
     * Logs the stack trace here, then the String constructor logs again and decodes the message,
     * which error(Exception, ctx) does not do.
     */
    public static ReturnModel unknown(final Exception e, final Context ctx) {
        LOGGER.error("Unknown Exception: " + e.getLocalizedMessage(), e);
        final String message = e.getLocalizedMessage();
        return new ReturnModel(HttpStatus.INTERNAL_SERVER_ERROR.getCode(), message, ctx);
    }

    public static ReturnModel badRequest(final Exception e, final Context ctx) {
        return new ReturnModel(HttpStatus.BAD_REQUEST.getCode(), e, ctx);
    }

    public static ReturnModel unauthorized(final Exception e, final Context ctx) {
        return new ReturnModel(HttpStatus.UNAUTHORIZED.getCode(), e, ctx);
    }

    public static ReturnModel notFound(final Exception e, final Context ctx) {
        // For an OPTIONS request whose status is still 200, answers with ok(ctx) and an empty
        // payload instead of a 404. Any other method or status falls through to the not-found
        // response.
        if (ctx.method() == HandlerType.OPTIONS) {
            switch (ctx.status()) {
                case OK:
                    return ok(ctx);
                default:
                    break;
            }
        }
        return new ReturnModel(HttpStatus.NOT_FOUND.getCode(), e, ctx);
    }

    public static ReturnModel alreadyExists(final Exception e, final Context ctx) {
        return new ReturnModel(HttpStatus.CONFLICT.getCode(), e, ctx);
    }

    public static ReturnModel error(final Exception e, final Context ctx) {
        return new ReturnModel(HttpStatus.INTERNAL_SERVER_ERROR.getCode(), e, ctx);
    }

    public static ReturnModel unavailable(final Exception e, final Context ctx) {
        return new ReturnModel(HttpStatus.SERVICE_UNAVAILABLE.getCode(), e, ctx);
    }

    public static ReturnModel queryError(final Exception e, final Context ctx) {
        return new ReturnModel(HttpStatus.BAD_REQUEST.getCode(), e, ctx);
    }

    public static ReturnModel rateLimit(final Exception e, final Context ctx) {
        return new ReturnModel(HttpStatus.TOO_MANY_REQUESTS.getCode(), e, ctx);
    }

    @SuppressWarnings("unused")
    public StatusModel getStatus() {
        return status;
    }

    @SuppressWarnings("unused")
    public void setData(final Object data) {
        this.data = data;
    }

    /**
     * Converts data by serializing it with Gson and parsing that JSON as classType, which turns a
     * generic map payload into the requested type. Null data comes back as null.
     */
    @SuppressWarnings("unused")
    public <T> T getModel(final Class<T> classType) {
        final Gson gson = new Gson();
        final String json = gson.toJson(data);
        return gson.fromJson(json, classType);
    }

}
