/*
 * Collects a delivery address in a dialog and saves it through AddressController. onCreate sets
 * the layout first and then wires the city dropdown and the buttons, so every findViewById after
 * it depends on that order. The map field opens LocationPickerActivity from the owning activity,
 * and the chosen point comes back through setSelectedGpsLocation. validateAddress then checks the
 * fields from top to bottom and builds an Address, which the create button sends off while its
 * label tracks the task.
 */
package com.zallatro.whicart.views.dialogs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.zallatro.whicart.R
import com.zallatro.whicart.controllers.AddressController
import com.zallatro.whicart.controllers.BaseController
import com.zallatro.whicart.controllers.CityController
import com.zallatro.whicart.controllers.ShopsController
import com.zallatro.whicart.utils.Address
import com.zallatro.whicart.utils.Utils
import com.zallatro.whicart.utils.WhicartConst
import com.zallatro.whicart.views.activities.BaseActivity
import com.zallatro.whicart.views.activities.LocationPickerActivity

class AddressDialog(activity: BaseActivity) : BaseDialog(activity) {

    /**
     * Null until a point is picked; both the picker's start position and the validation read it.
     */
    private var mSelectedGpsLocation: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_address)
        // Stretches the dialog across the screen width while its height follows the content.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setupViews()
        setClickListeners()
    }

    /**
     * Stores the point and shows it as text, e.g. 12.5 and 77.25 appear as "12.5, 77.25". The
     * field exists only after onCreate has set the layout.
     */
    fun setSelectedGpsLocation(lat: Double, lon: Double) {
        mSelectedGpsLocation = LatLng(lat, lon)
        findViewById<TextInputEditText>(R.id.etMapLocation).setText("$lat, $lon")
    }

    private fun setupViews() {
        // A missing cached list leaves the dropdown empty rather than failing.
        val list = CityController.getCachedCityList(mActivity) ?: listOf()
        val adapter = ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, list)
        findViewById<MaterialAutoCompleteTextView>(R.id.etCity).setAdapter(adapter)
        // With no key listener the field can't be typed into, so the city comes only from the
        // dropdown list.
        findViewById<MaterialAutoCompleteTextView>(R.id.etCity).keyListener = null
        findViewById<MaterialAutoCompleteTextView>(R.id.etCity).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        Utils.hideKeyBoard(mActivity)
                        findViewById<MaterialAutoCompleteTextView>(R.id.etCity).showDropDown()
                    }
                }
        )
        // The keyboard is hidden on every focus change, and the list opens only when focus
        // arrives.
        findViewById<MaterialAutoCompleteTextView>(R.id.etCity).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                Utils.hideKeyBoard(mActivity)
                if (hasFocus) {
                    findViewById<MaterialAutoCompleteTextView>(R.id.etCity).showDropDown()
                }
            }
        }
    }

    private fun setClickListeners() {
        findViewById<TextView>(R.id.btCreate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A null result means a field was flagged and focused, so nothing is sent.
                val address = validateAddress() ?: return

                AddressController.addAddress(mActivity, address, object : BaseController.TaskListener {
                    override fun onStarted() {
                        findViewById<TextView>(R.id.btCreate).text = "Adding Address..."
                    }

                    override fun onSuccess() {
                        findViewById<TextView>(R.id.btCreate).text = "Add Address"
                        Toast.makeText(context, "Address created successfully", Toast.LENGTH_SHORT).show()
                        dismiss()
                    }

                    // On failure the dialog stays open with the entered values, so the user can
                    // try again.
                    override fun onFailed() {
                        findViewById<TextView>(R.id.btCreate).text = "Add Address"
                    }
                })
            }
        })
        findViewById<TextInputEditText>(R.id.etMapLocation).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val shop = ShopsController.getSelected(mActivity)
                // Start from the picked location, else the selected shop, else a fixed default position
                val lat = mSelectedGpsLocation?.latitude ?: shop?.lat ?: WhicartConst.CHAIN_DEFAULT_LAT
                val lon = mSelectedGpsLocation?.longitude ?: shop?.long ?: WhicartConst.CHAIN_DEFAULT_LONG
                val i = Intent(mActivity, LocationPickerActivity::class.java).apply {
                    putExtra(LocationPickerActivity.LOCATION_LAT, lat)
                    putExtra(LocationPickerActivity.LOCATION_LONG, lon)
                }

                // Started from the activity, so the picker's result is delivered to the activity,
                // not to this dialog.
                mActivity.startActivityForResult(i, LocationPickerActivity.LOCATION_REQUEST_CODE)
            }
        })
    }

    /**
     * Fields are checked in screen order. The first empty one gets an error message and focus, and
     * the check ends there; fields that already passed have their errors cleared. Only a
     * zero-length entry fails, so spaces alone pass.
     */
    internal fun validateAddress(): Address? {
        val name = findViewById<TextInputEditText>(R.id.etName).let { editText ->
            val enteredName = editText.text.toString()
            if (enteredName.isEmpty()) {
                editText.error = "Name should not be empty"
                findViewById<TextInputEditText>(R.id.etName).requestFocus()
                return null
            }
            editText.error = null
            enteredName
        }
        val line1 = findViewById<TextInputEditText>(R.id.etAddress1).let { editText ->
            val enteredText = editText.text.toString()
            if (enteredText.isEmpty()) {
                editText.error = "Address line 1 should not be empty"
                findViewById<TextInputEditText>(R.id.etAddress1).requestFocus()
                return null
            }
            editText.error = null
            enteredText
        }
        val line2 = findViewById<TextInputEditText>(R.id.etAddress2).let { editText ->
            val enteredText = editText.text.toString()
            if (enteredText.isEmpty()) {
                editText.error = "Address line 2 should not be empty"
                findViewById<TextInputEditText>(R.id.etAddress2).requestFocus()
                return null
            }
            editText.error = null
            enteredText
        }
        val city = findViewById<MaterialAutoCompleteTextView>(R.id.etCity).let { editText ->
            val enteredText = editText.text.toString()
            if (enteredText.isEmpty()) {
                editText.error = "City should not be empty"
                findViewById<MaterialAutoCompleteTextView>(R.id.etCity).requestFocus()
                return null
            }
            editText.error = null
            enteredText
        }
        // The location has no text check: it passes only when a point has been set through
        // setSelectedGpsLocation.
        val location = mSelectedGpsLocation ?: run {
            findViewById<TextInputEditText>(R.id.etMapLocation).error = "Map Location should be selected"
            findViewById<TextInputEditText>(R.id.etMapLocation).requestFocus()
            return null
        }
        findViewById<TextInputEditText>(R.id.etMapLocation).error = null
        val phone = findViewById<TextInputEditText>(R.id.etPhone).let { editText ->
            val enteredText = editText.text.toString()
            if (enteredText.isEmpty()) {
                editText.error = "Phone should not be empty"
                findViewById<TextInputEditText>(R.id.etPhone).requestFocus()
                return null
            }
            editText.error = null
            enteredText
        }
        // The fifth and sixth constructor arguments are fixed literals, not values from the form.
        return Address(name, line1, line2, city, "no-pin", "", phone, location.latitude, location.longitude)
    }
}
