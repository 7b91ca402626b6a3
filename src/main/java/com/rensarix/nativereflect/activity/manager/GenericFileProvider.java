/*
 * Empty subclass of FileProvider that inherits all its behaviour unchanged.
 */
package com.rensarix.nativereflect.activity.manager;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
