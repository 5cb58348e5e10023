/*
 * Maps an integer font code to an asset path under fonts/, the kind of path
 * Typeface.createFromAsset takes. Codes 1 to 7 pick Roboto weights and condensed styles, and 101,
 * 110 and 111 pick other faces. Any other code, including 0 or a negative number, falls back to
 * Roboto-Regular.
 */
package com.brabera.beepngo.widgets;

public class FontPaths {
  public static String getFontPath(int code) {
    String path;

    switch (code) {
      case 1: {
        path = "fonts/Roboto-Thin.ttf";
        break;
      }
      case 2: {
        path = "fonts/Roboto-Light.ttf";
        break;
      }
      case 3: {
        path = "fonts/RobotoCondensed-Light.ttf";
        break;
      }
      case 4: {
        path = "fonts/RobotoCondensed-Regular.ttf";
        break;
      }
      case 5: {
        path = "fonts/RobotoCondensed-Bold.ttf";
        break;
      }
      case 6: {
        path = "fonts/Roboto-Medium.ttf";
        break;
      }
      case 7: {
        path = "fonts/Roboto-Black.ttf";
        break;
      }
      case 101: {
        path = "fonts/CoveredByYourGrace.ttf";
        break;
      }
      case 110: {
        path = "fonts/Inconsolata-Regular.ttf";
        break;
      }
      case 111: {
        path = "fonts/Inconsolata-Bold.ttf";
        break;
      }
      default: {
        path = "fonts/Roboto-Regular.ttf";
        break;
      }
    }

    return path;
  }
}
