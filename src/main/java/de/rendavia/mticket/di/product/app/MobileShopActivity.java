package de.rendavia.mticket.di.product.app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the shop's activities. The main component injects no members into it.
 */
public abstract class MobileShopActivity extends AppCompatActivity {
}
