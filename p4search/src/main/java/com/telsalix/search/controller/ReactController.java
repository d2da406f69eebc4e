package com.telsalix.search.controller;

import com.telsalix.search.exception.HSNotFoundException;
import com.telsalix.search.security.Role;

import io.javalin.apibuilder.ApiBuilder;
import io.javalin.http.ContentType;
import io.javalin.http.Context;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the web page (classpath {@code /public/index.html}); its script and other files under {@code /public}
 * are served as static files (see JavalinSetup). The page logs in and searches through the REST API, so it is
 * not part of the OpenAPI documentation.
 */
public class ReactController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReactController.class);

    private static final String INDEX = "/public/index.html";

    public static void routes() {
        LOGGER.info("Loading ReactController.");
        // The page is open to every role, since it logs in through the REST API itself.
        ApiBuilder.get("/", ReactController::index, Role.ALL());
    }

    public static void index(Context ctx) throws HSNotFoundException {
        // Looked up on every request. Null means the page is not on the classpath, which is
        // answered as not found.
        InputStream page = ReactController.class.getResourceAsStream(INDEX);
        if (page == null) {
            throw new HSNotFoundException("Web page not found: " + INDEX);
        }
        ctx.contentType(ContentType.TEXT_HTML);
        ctx.result(page);
    }
}
