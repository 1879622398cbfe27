/*
 * Declares a class with no fields or methods of its own.
 */
package com.galvefen.mauiactivities.bgtasks;

public class ImageDownloader {

}
