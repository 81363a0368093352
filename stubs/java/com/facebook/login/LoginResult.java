// Stands in for Facebook sign-in's LoginResult: a finished sign-in (the profile is read from Profile).
package com.facebook.login;

public class LoginResult {
}
