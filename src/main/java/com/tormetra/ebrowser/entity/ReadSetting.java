package com.tormetra.ebrowser.entity;

/**
 * The setting row type under the name the browser controller and the DAOs use; it is
 * PageController (the name is taken there by the page-turn callback).
 */
public class ReadSetting extends PageController {
}
