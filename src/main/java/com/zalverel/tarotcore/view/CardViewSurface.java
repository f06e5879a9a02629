/*
 * Adds no members of its own to CardViewController.
 */
package com.zalverel.tarotcore.view;

public interface CardViewSurface extends CardViewController {

}
