package com.jaltenex.store.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jaltenex.store.R

// This part of Screens.kt holds the HomeScreen composable: it collects the store state,
// lays out the search field, the language button and the app list, and focuses the search field when asked.
// Used here, declared in other parts:
//   @Composable fun LinkButton(onClick: () -> Unit, modifier: Modifier, content: @Composable RowScope.() -> Unit)
//   @Composable fun isFa(): Boolean
//   @Composable fun Header(title: String, content: @Composable () -> Unit)
//   private fun buildHomeList(model, fa, query, category, featured, categories, home, modifier, standInRows, lazy)
@Composable
private fun HomeScreen(model: StoreViewModel, title: String, onLanguageClick: () -> Unit, autoFocus: Boolean) {
    val home by model.home.collectAsState()
    val query by model.query.collectAsState()
    val categories by model.categories.collectAsState()
    val category by model.category.collectAsState()
    val featured by model.featured.collectAsState()
    val standIn by model.standInRows.collectAsState()
    val fa = isFa()
    // remember keeps one requester across recompositions, so the field's modifier and the effect
    // share the same instance.
    val focusRequester = remember { FocusRequester() }
    // The effect runs after composition, once the requester is attached to the search field;
    // requesting focus during composition would fail. Keyed on Unit, it fires once per entry and
    // not on every recomposition.
    if (autoFocus) LaunchedEffect(Unit) { focusRequester.requestFocus() }
    Column {
        // The 48dp minimum height keeps the button a usable touch target.
        Header(title) { LinkButton(onClick = onLanguageClick, modifier = Modifier.heightIn(min = 48.dp).testTag("language")) { Text(stringResource(R.string.language)) } }
        // remember(model) keeps the same bound reference until model changes, so recomposition
        // does not hand the field a new callback.
        OutlinedTextField(
            value = query,
            onValueChange = remember(model) { model::search },
            singleLine = true,
            placeholder = { Text(stringResource(R.string.search_placeholder)) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .focusRequester(focusRequester)
                .testTag("search"),
            shape = RoundedCornerShape(8.dp),
        )
        val pad = Modifier.fillMaxWidth().padding(24.dp)
        // weight(1f) gives the list the height left below the header and search field.
        LazyColumn(Modifier.weight(1f).testTag("apps"), content = { buildHomeList(model, fa, query, category, featured, categories, home, pad, standIn, this) })
    }
}
