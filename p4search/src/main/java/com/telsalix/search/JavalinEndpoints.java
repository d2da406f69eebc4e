/*
 * Gathers route registration in one place: routes calls each controller's static routes method in
 * turn, passing no arguments and sharing no state between them. Adding a controller means adding
 * one call here.
 */
package com.telsalix.search;

import com.telsalix.search.controller.ApiIndexController;
import com.telsalix.search.controller.ApiSearchController;
import com.telsalix.search.controller.CapabilityController;
import com.telsalix.search.controller.ConfigController;
import com.telsalix.search.controller.DslSearchController;
import com.telsalix.search.controller.IndexFilterController;
import com.telsalix.search.controller.InstallController;
import com.telsalix.search.controller.LegacySearchController;
import com.telsalix.search.controller.LoggingController;
import com.telsalix.search.controller.LoginController;
import com.telsalix.search.controller.ObliterateController;
import com.telsalix.search.controller.PluginController;
import com.telsalix.search.controller.PropertiesController;
import com.telsalix.search.controller.RawSearchController;
import com.telsalix.search.controller.ReactController;
import com.telsalix.search.controller.RenderController;
import com.telsalix.search.controller.StatisticsController;
import com.telsalix.search.controller.StatusController;
import com.telsalix.search.controller.SwarmController;
import com.telsalix.search.controller.TrustStoreController;
import com.telsalix.search.controller.ViewController;

public class JavalinEndpoints {
	
	/**
	 * Send all endpoints to Javalin for route configuration
	 */
	public static void routes() {
		
		// Registration runs in this fixed sequence, and an exception from any controller's routes
		// call propagates and skips every call after it.
		LoggingController.routes();
		StatusController.routes();
		CapabilityController.routes();
		PluginController.routes();
		ConfigController.routes();
		TrustStoreController.routes();
		LoginController.routes();
		ApiIndexController.routes();
		SwarmController.routes();
		ObliterateController.routes();
		ApiSearchController.routes();
		RawSearchController.routes();
		DslSearchController.routes();
		LegacySearchController.routes();
		ReactController.routes();
		PropertiesController.routes();
		StatisticsController.routes();

		// The install, view, render and index filter controllers register only after all the API,
		// search, properties and statistics routes above.
		InstallController.routes();
		ViewController.routes();
		RenderController.routes();
		IndexFilterController.routes();
	}
	
}
