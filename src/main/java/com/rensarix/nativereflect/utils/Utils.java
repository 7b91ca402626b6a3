package com.rensarix.nativereflect.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Static helpers the screens share: sizes, package and settings checks, intents.
 */
public class Utils {
}
