/*
 * Empty marker class declared on one line, with no fields or methods.
 */
package com.nortazo.tamarind.model.event;

public class OnLogoutSuccessEvent {}
