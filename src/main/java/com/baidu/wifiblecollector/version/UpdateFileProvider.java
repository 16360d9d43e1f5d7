/*
 * Subclasses FileProvider unchanged, giving the version package its own provider class.
 */
package com.baidu.wifiblecollector.version;

import android.support.v4.content.FileProvider;

public class UpdateFileProvider extends FileProvider {
}
