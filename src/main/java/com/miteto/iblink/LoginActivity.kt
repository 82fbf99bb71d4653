/*
 * Collects a username and password and submits them through the login client held by
 * MyApplication. onCreate must run first. It fetches that client, sets a cancelled default result,
 * and hands this activity to the listener objects for the fields and buttons. performLogin reads
 * both fields and sends them. On success it closes the screen with RESULT_OK. On rejection it
 * shows a dialog and leaves the screen open for another try.
 */
package com.miteto.iblink

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import app.billing.ActivityClickListener
import app.billing.EditorActionListener
import app.billing.LoginClickListener
import app.billing.MainDialogListener
import auth.request.LoginService
import androidx.appcompat.app.AppCompatActivity
import app.http.AsyncCallbacks
import app.http.ErrorEvent

class LoginActivity : AppCompatActivity() {
    /**
     * Set from MyApplication.apiClient in onCreate and force-unwrapped in performLogin, so login
     * must not be attempted before onCreate has run.
     */
    var authService: LoginService? = null
    var usernameField: EditText? = null
    var passwordField: EditText? = null

    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        authService = (application as MyApplication).apiClient
        // Leaving the screen in any way other than a successful login therefore reports
        // RESULT_CANCELED; only the success callback replaces it.
        setResult(Activity.RESULT_CANCELED)

        setContentView(R.layout.activity_login)
        usernameField = findViewById<View>(R.id.usernameEdit) as EditText
        usernameField!!.setOnEditorActionListener(EditorActionListener(this, 1))
        passwordField = findViewById<View>(R.id.passwordEdit) as EditText
        passwordField!!.setOnEditorActionListener(EditorActionListener(this, 1))

        val loginButton = findViewById<View>(R.id.btnLogin) as Button
        // Login and signup share LoginClickListener and differ only by the integer passed with the
        // activity; forgot-login uses ActivityClickListener instead.
        loginButton.setOnClickListener(LoginClickListener(this, 0))

        val forgotLoginButton = findViewById<View>(R.id.btnForgotLoginInfo) as Button
        forgotLoginButton.setOnClickListener(ActivityClickListener(this, 2))

        val signupButton = findViewById<View>(R.id.btnSignup) as Button
        signupButton.setOnClickListener(LoginClickListener(this, 1))
    }

    /**
     * Sends the field text exactly as typed, with no trimming or empty check. The outcome arrives
     * later through exactly one of the two callbacks below.
     */
    fun performLogin() {
        val username = usernameField!!.text.toString()
        val password = passwordField!!.text.toString()
        val callback = object : AsyncCallbacks.ResultCallback<Void> {
            // The Void payload is ignored; reaching this callback alone is treated as success.
            override fun onResult(obj: Void?) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
        val errorCallback = object : AsyncCallbacks.ResultErrorCallback {
            override fun onError(error: ErrorEvent?) {
                // Clear the password and tell the user the login was rejected
                passwordField!!.setText("")
                // The activity stays open behind this cancelable dialog, so the username remains
                // filled in for a retry.
                AlertDialog.Builder(this@LoginActivity).setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.wrong_username_or_password)).setCancelable(true)
                    .setNeutralButton(android.R.string.ok, MainDialogListener(1)).show()
            }
        }
        authService!!.login(username, password, callback, errorCallback)
    }

    /**
     * Only request code 1002 is handled: its result code becomes this activity's result unchanged
     * and the screen closes. Any other request code is ignored.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1002) {
            this.setResult(resultCode)
            this.finish()
        }
        return
    }

    companion object {
        public const val defaultResult = 0
    }
}
