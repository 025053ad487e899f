package com.draredex.core.ui.content;

/**
 * <p>Title: Content Loader Exception</p>
 * <p>Description: Exception to be thrown if content cannot be loaded for reading</p>
 * 
 */

public class ContentLoaderException extends Exception {
    public ContentLoaderException(String message) {
        super(message);
    }
}
