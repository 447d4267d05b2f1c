/*
 * Builds a SwaggerEndpoint from the URL's string form and wraps it in a SwaggerTransSourceInfo.
 * Any exception in either step, including one from a null URL, is logged and turned into a
 * DefaultTransSourceInfo that carries the exception message, so getInfo returns a result instead
 * of throwing.
 */
package com.ca.sv.transbundle.strategy.swagger;

import com.ca.sv.transbundle.strategy.DefaultTransSourceInfo;
import com.ca.sv.transbundle.strategy.TransSourceInfo;
import com.ca.sv.transbundle.strategy.TransSourceInfoProducer;
import com.obvelor.lisa.vse.swagger.SwaggerEndpoint;
import com.obvelor.lisa.vse.swagger.SwaggerEndpointFactory;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwaggerTransSourceInfoProducer implements TransSourceInfoProducer {

	Logger log = LoggerFactory.getLogger(SwaggerTransSourceInfoProducer.class);

	@Override
	public TransSourceInfo getInfo(String name, URL url) {
		TransSourceInfo tsInfo;
		try {
			SwaggerEndpoint swaggerEndpoint = new SwaggerEndpointFactory().create(url.toString());
			tsInfo = new SwaggerTransSourceInfo(swaggerEndpoint);
		} catch (Exception e) {
			String msg = "Catch exception while getting TransSourceInfo: " + e.getMessage();
			log.error(msg, e);
			tsInfo = new DefaultTransSourceInfo(e.getMessage());
		}
		return tsInfo;
	}
}
