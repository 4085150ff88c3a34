/*
 * Hosts MainFragment as the activity's whole content view.
 */
package com.cyranex.codelibrary

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cyranex.codelibrary.fragment.MainFragment

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start. After recreation the fragment manager restores the fragment, and
        // replacing it again would discard the restored one and its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, MainFragment()).commit()
        }
    }
}
