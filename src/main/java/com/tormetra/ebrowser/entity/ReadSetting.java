package com.tormetra.ebrowser.entity;

/**
 * A site of the home page's grid as the browser controller and the DAOs read it: a setting bean
 * whose fields hold the site's columns (see BlockUrlRules).
 */
public class ReadSetting extends PageController {
}
