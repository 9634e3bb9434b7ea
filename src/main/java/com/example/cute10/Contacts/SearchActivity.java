/*
 * An empty screen: it adds nothing to what AppCompatActivity already does.
 */
package com.example.cute10.Contacts;

import androidx.appcompat.app.AppCompatActivity;

public class SearchActivity extends AppCompatActivity {
}
