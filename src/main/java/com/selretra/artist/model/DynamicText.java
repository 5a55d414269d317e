package com.selretra.artist.model;

/**
 * The texts of the subscription and login screens, and the forgot password page, as the server sends them.
 */
public class DynamicText {

	private String subscriptionText1 = "";
	private String subscriptionText2 = "";
	private String loginText1 = "";
	private String loginText2 = "";
	private String forgotPasswordUrl = "";

	public String getSubscriptionText1() {
		return subscriptionText1;
	}

	public String getSubscriptionText2() {
		return subscriptionText2;
	}

	public String getLoginText1() {
		return loginText1;
	}

	public String getLoginText2() {
		return loginText2;
	}

	public String getForgotPasswordUrl() {
		return forgotPasswordUrl;
	}
}
