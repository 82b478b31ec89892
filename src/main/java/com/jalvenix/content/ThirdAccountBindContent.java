package com.jalvenix.content;

/**
 * Reply of binding a third-party account to the signed-in user.
 */
public class ThirdAccountBindContent extends BaseContent {
	private static final long serialVersionUID = 1L;
}
