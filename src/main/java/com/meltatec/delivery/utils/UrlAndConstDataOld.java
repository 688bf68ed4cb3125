package com.meltatec.delivery.utils;

public class UrlAndConstDataOld {

	/** The ordinal is the suffix of the picture's file name: 0 small, 1 big. */
	public enum ImagesType {
		PRODUCT_SMALL, PRODUCT_BIG
	}

	/** The order and picture server, unless the system property "tdapp1.server" names another. */
	public static String getServerUrl() {
		return System.getProperty("tdapp1.server", "https://menu.shop.example/");
	}
}
