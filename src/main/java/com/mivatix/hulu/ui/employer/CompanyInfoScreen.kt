/*
 * Lays out the employer's company form as a stateless screen. Every field value arrives as a
 * parameter, and every edit goes straight back out through its own callback, so the caller holds
 * the draft. The logo box launches the system content picker for images and forwards the chosen
 * Uri to onPickLogo. The city row only asks the caller to open a picker and shows whatever label
 * it passes back. Save is a single onSave with no checks here; the shared bottom bar disables the
 * button and shows a spinner while isSaving.
 */
package com.mivatix.hulu.ui.employer

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.mivatix.hulu.ui.app.EmployerStrings
import com.mivatix.hulu.ui.theme.AppTheme

/**
 * The company's info (route company-info): the draft's fields, the city picked in a sheet, and the
 * logo, picked from the device and then cropped before [onPickLogo]'s caller stores it. [logo] is
 * the cropped image or the saved logo's URL.
 */
@Composable
fun CompanyInfoScreen(
    es: EmployerStrings,
    name: String,
    contactName: String,
    phone: String,
    telegram: String,
    cityLabel: String,
    address: String,
    scale: String,
    intro: String,
    logo: Any?,
    isSaving: Boolean,
    onNameChange: (String) -> Unit,
    onContactNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onTelegramChange: (String) -> Unit,
    onAddressChange: (String) -> Unit,
    onScaleChange: (String) -> Unit,
    onIntroChange: (String) -> Unit,
    onPickCity: () -> Unit,
    onPickLogo: (Uri) -> Unit,
    onBack: () -> Unit,
    onSave: () -> Unit,
) {
    EmployerFlowSystemBars()
    val colors = AppTheme.colors
    // GetContent yields null when the user backs out of the picker. That result is dropped, so the
    // current logo stays as it was.
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onPickLogo(uri)
    }

    EmployerFlowScaffold(
        title = es.companyInfoTitle,
        onBack = onBack,
        bottomBar = { EmployerFlowBottomBar(text = es.save, onClick = onSave, busy = isSaving) },
        spacing = 14.dp,
    ) {
        Text(es.companyLogo, color = colors.employerPmSecondaryLabel(), fontSize = 13.sp)
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(colors.surface)
                .border(1.dp, employerPmBorderColor(), RoundedCornerShape(12.dp))
                .clickable { pickLogo.launch("image/*") }
                .semantics { contentDescription = es.companyLogo },
            contentAlignment = Alignment.Center,
        ) {
            // With no logo yet, a plain "+" invites a pick. Otherwise the model, a cropped image
            // or a URL, fills and crops into the rounded box.
            if (logo == null) {
                Text("+", color = colors.employerPmFieldPlaceholder(), fontSize = 28.sp)
            } else {
                AsyncImage(model = logo, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        CompanyInfoField(es.companyName, name, onNameChange)
        CompanyInfoField(es.companyContactName, contactName, onContactNameChange)
        CompanyInfoField(es.companyPhone, phone, onPhoneChange, KeyboardType.Phone)
        CompanyInfoField(es.companyTelegram, telegram, onTelegramChange)
        Text(es.companyCity, color = colors.employerPmSecondaryLabel(), fontSize = 13.sp)
        // A blank or whitespace-only label shows the placeholder text. muted uses the same isBlank
        // test, so the text and its style always agree.
        EmployerPickRow(text = cityLabel.ifBlank { es.companyCityPlaceholder }, muted = cityLabel.isBlank(), onClick = onPickCity) {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = colors.textTertiary)
        }
        CompanyInfoField(es.companyAddress, address, onAddressChange)
        CompanyInfoField(es.companyScale, scale, onScaleChange)
        CompanyInfoField(es.companyIntro, intro, onIntroChange, singleLine = false)
    }
}

/**
 * Shared outlined field for this form: labelled, full width, 12 dp corners. keyboardType defaults
 * to plain text and is overridden only for the phone field.
 */
@Composable
private fun CompanyInfoField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 4,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(12.dp),
    )
}
