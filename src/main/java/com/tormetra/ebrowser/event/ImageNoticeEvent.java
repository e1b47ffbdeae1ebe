package com.tormetra.ebrowser.event;

/**
 * Posted when a picture was saved, so the saved-images notice is refreshed.
 */
public class ImageNoticeEvent {
}
