/*
 * Stand-in for the Facebook SDK's result of a successful login. Nobody logs in here, so none is
 * ever made.
 */
package com.facebook.login;

public class LoginResult {
}
