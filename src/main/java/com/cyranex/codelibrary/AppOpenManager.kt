/*
 * Process-wide holder of the latest app properties, replaced whole on each properties load.
 */
package com.cyranex.codelibrary

import com.cyranex.codelibrary.domain.AppProperties

object AppOpenManager {
    // The properties last loaded from the database
    var properties = AppProperties()
}
