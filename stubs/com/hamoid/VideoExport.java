/*
 * Replacement for the VideoExport library, which no registry reached here serves. The sketch
 * only declares a VideoExport field and calls nothing on it, so the class alone is enough; frame
 * export goes through saveFrame.
 */
package com.hamoid;

public class VideoExport {
}
