/*
 * Hosts the Compose UI. It gets the activity-scoped PdaViewModel and shows the login or home
 * screen according to the model's authed flow.
 */
package com.kk.pda

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.kk.pda.ui.HomeScreen
import com.kk.pda.ui.LoginScreen
import com.kk.pda.ui.PdaViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val model: PdaViewModel = viewModel()
                // Collection stops while the activity is below STARTED, and each new value
                // recomposes the branch below.
                val authed by model.authed.collectAsStateWithLifecycle()
                if (authed) HomeScreen(model) else LoginScreen(model)
            }
        }
    }
}
