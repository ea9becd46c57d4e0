package my.com.valletra.fobobike2.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.document.DocumentHelper;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.adapters.WidgetVehicleAdapter;
import my.com.valletra.fobobike2.models.Bike;

/**
 * The home-screen widget's bike chooser. The widget's change-bike button opens it with
 * "isRepicked"; the launcher opens it without, as the widget's configuration step. The chosen
 * bike is stored under WIDGET_BIKE_ID and the widget is redrawn by BikeWidgetProvider.
 */
public class ChangeBikeWidgetActivity extends AppCompatActivity implements WidgetVehicleAdapter.OnVehicleSelectedListener {

    private static final String TAG = "ChangeBikeWidget";

    /**
     * The manager the widget was last drawn with; the bike list code reuses it to redraw the
     * widget when its bike goes away.
     */
    public static AppWidgetManager appWidgetManager;

    /**
     * The chooser on screen, if any.
     */
    private static ChangeBikeWidgetActivity openChooser;

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private boolean isRepicked = false;
    private final List<Bike> bikes = new ArrayList<>();
    private WidgetVehicleAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyText;

    /**
     * Called by FoboService when it stops: the widget no longer gets live values, so an open
     * chooser is closed.
     */
    public static void onServiceStopped() {
        if (openChooser != null) {
            openChooser.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_bike_widget);

        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        isRepicked = getIntent().getBooleanExtra("isRepicked", false);
        Log.e(TAG, "onCreate: appWidgetId = " + appWidgetId + ", isRepicked = " + isRepicked);

        setResult(RESULT_CANCELED, widgetResult());
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        openChooser = this;
        appWidgetManager = AppWidgetManager.getInstance(this);

        progressBar = findViewById(R.id.widget_bike_progress);
        emptyText = findViewById(R.id.widget_bike_empty);
        RecyclerView list = findViewById(R.id.widget_bike_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WidgetVehicleAdapter(this, bikes, this);
        list.setAdapter(adapter);
        findViewById(R.id.widget_bike_close).setOnClickListener(v -> closeWithoutChoice());

        loadBikes();
    }

    @Override
    protected void onDestroy() {
        if (openChooser == this) {
            openChooser = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        closeWithoutChoice();
    }

    /**
     * Leaving the widget's configuration step with no bike stored still places the widget; it
     * shows "No bike selected" (WIDGET_NOT_SELECTED_BIKE) until a bike is chosen through its
     * change-bike button. Leaving a re-pick keeps the widget as it was.
     */
    private void closeWithoutChoice() {
        if (!isRepicked && FoboApplication.instance.getStringPreference("WIDGET_BIKE_ID", "").isEmpty()) {
            FoboApplication.instance.putBooleanPreference("WIDGET_NOT_SELECTED_BIKE", true);
            BikeWidgetProvider.updateWidgetInstance(this, appWidgetManager, appWidgetId);
            BikeWidgetProvider.resetWidgetUi();
            BikeWidgetProvider.refreshWidget(false, appWidgetManager);
            setResult(RESULT_OK, widgetResult());
        }
        finish();
    }

    private void loadBikes() {
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        DocumentHelper.fetchWidgetBikes(new DocumentHelper.BikeListCallback() {
            @Override
            public void onBikesLoaded(ArrayList<Bike> bikeList) {
                progressBar.setVisibility(View.GONE);
                adapter.updateVehicles(bikeList);
                if (bikeList.isEmpty()) {
                    emptyText.setText(R.string.widget_no_bikes);
                    emptyText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                emptyText.setText(R.string.widget_bikes_error);
                emptyText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Stores the choice, clears the not-selected and released marks so the widget draws the bike,
     * notes the time of the choice (FoboBaseActivity closes the app task it brought up when it
     * resumes within 5 s of it) and redraws the widget.
     */
    @Override
    public void onVehicleSelected(final String bikeId) {
        Log.e(TAG, "onVehicleSelected: " + bikeId);
        FoboApplication.instance.putStringPreference("WIDGET_BIKE_ID", bikeId);
        FoboApplication.instance.removePreference("WIDGET_NOT_SELECTED_BIKE");
        FoboApplication.instance.removePreference("WIDGET_BIKE_RELEASE");
        FoboApplication.instance.putBooleanPreference("WIDGET_BIKE_SELECTION", true);
        FoboApplication.instance.putStringPreference("WIDGET_BIKE_SELECTION_TIME", String.valueOf(new Date().getTime() / 1000L));

        BikeWidgetProvider.updateWidgetInstance(this, appWidgetManager, appWidgetId);

        setResult(RESULT_OK, widgetResult());
        finish();
    }

    private Intent widgetResult() {
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return result;
    }
}
