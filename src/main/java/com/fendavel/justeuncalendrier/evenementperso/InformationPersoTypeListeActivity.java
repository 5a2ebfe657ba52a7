/*
 * Builds the list rows in code from the models cached in the application's CalendarState. Each
 * enabled model gets one row, and a 2-pixel grey line separates the rows. onCreate reads the
 * IS_MODE_SELECT_MODELE extra before building the list, because createItemView checks selectMode
 * to decide whether a row gets an edit button. Creating or editing a model opens
 * InformationPersoTypeEditActivity with request code 15515. Its result is forwarded to this
 * screen's caller under the same code, and this screen then finishes.
 */
package com.fendavel.justeuncalendrier.evenementperso;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendavel.common.FontStyler;
import com.fendavel.justeuncalendrier.objet.CalendarState;
import com.fendavel.justeuncalendrier.objet.GlobalDataApplication;
import com.fendavel.justeuncalendrier.pro.R;

import java.util.Collection;
import java.util.Map;

/**
 * Lists enabled model personal events; in select mode the chosen one is returned to the caller,
 * otherwise it is applied to the calendar.
 */
public class InformationPersoTypeListeActivity extends AppCompatActivity {
    /**
     * Set once in onCreate. It decides whether rows get an edit button and whether choosing a row
     * returns a result or applies the model.
     */
    private boolean selectMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information_perso_type_list);

        Intent intent = getIntent();
        if ( intent != null ) {
            selectMode = intent.getBooleanExtra("IS_MODE_SELECT_MODELE", false);
        }

        LinearLayout linearLayoutListe = findViewById(R.id.evenement_perso_liste_layout);
        // The list is built first because the row count decides whether the inline add button is
        // shown.
        int nbItem = populateList(linearLayoutListe);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.evenement_perso_type_liste_titre);

        Button btAdd = findViewById(R.id.evenement_perso_bt_add);
        if ( btAdd != null ) {
            // With no rows, the inline add button opens the editor for a new model. Otherwise it
            // is hidden, and the action bar add item is the only way to create one.
            if ( nbItem == 0 ) {
                btAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openEditor(null);
                    }
                });
            }
            else {
                btAdd.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.action_add:
                // A null index tells the editor to create a new model.
                openEditor(null);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.information_perso_type_liste_menu, menu);
        return true;
    }

    /**
     * Returns the number of rows added. A model is shown only when isEnabled is Boolean.TRUE (a
     * null value counts as disabled) and isModele is true. Rows follow the map's iteration order.
     */
    private int populateList(LinearLayout linearLayoutListe) {
        int nbItem = 0;

        GlobalDataApplication dataApplication = (GlobalDataApplication) getApplicationContext();
        Map<Integer, PersonalEvent> mapInformationPersoType = dataApplication.getCalendarState(null).getPersonalEvents();
        if (mapInformationPersoType != null) {
            Collection<PersonalEvent> collection = mapInformationPersoType.values();
            if (collection != null) {
                int numLigne = -1;

                for (PersonalEvent modele : collection) {
                    if (Boolean.TRUE.equals(modele.isEnabled()) && modele.isModele()) {
                        // numLigne counts the shown rows from 0, so the parity flag alternates
                        // true, false, true, and so on.
                        numLigne++;

                        nbItem++;
                        linearLayoutListe.addView(createItemView(modele, numLigne % 2 == 0));

                        View viewLigne = new View(getApplicationContext());
                        // The separator spans the full width and is 2 pixels high.
                        viewLigne.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
                        viewLigne.setBackgroundColor(Color.parseColor("#FFcccccc"));
                        linearLayoutListe.addView(viewLigne);
                    }
                }
            }
        }

        return nbItem;
    }

    /**
     * Each row has a weighted clickable zone holding the color bar, picto, name, optional text and
     * use button. The edit button sits outside that zone and is added only outside select mode.
     */
    private View createItemView(final PersonalEvent modele, boolean isPair) {
        final CalendarState state = ((GlobalDataApplication)getApplicationContext()).getCalendarState(null);

        LinearLayout linearLayoutPrincipal = new LinearLayout(this);
        linearLayoutPrincipal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayoutPrincipal.setPadding(8, 8, 8, 8);
        linearLayoutPrincipal.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout linearLayoutZoneBouton = new LinearLayout(this);
        linearLayoutZoneBouton.setClickable(true);
        linearLayoutZoneBouton.setGravity(Gravity.CENTER_VERTICAL);
        linearLayoutZoneBouton.setBackgroundResource(R.drawable.action_bar_bouton_bleu_leger);
        linearLayoutZoneBouton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        linearLayoutZoneBouton.setPadding(0, 0, 25, 0);

        View viewColorBarre = new View(this);
        viewColorBarre.setLayoutParams(new LinearLayout.LayoutParams(30, LinearLayout.LayoutParams.MATCH_PARENT));
        // The color stays 0 when the bar color is empty or fails to parse. Since 0 also hides the
        // bar, a fully transparent color is treated the same as no color.
        int color = 0;
        if (!TextUtils.isEmpty(modele.getBarColor())) {
            try {
                color = Color.parseColor(modele.getBarColor());
            } catch (Exception ex) {
            }
        }
        if (color != 0) {
            viewColorBarre.setBackgroundColor(color);
        } else {
            viewColorBarre.setVisibility(View.GONE);
        }
        linearLayoutZoneBouton.addView(viewColorBarre);


        TextView textViewPicto = new TextView(this);
        textViewPicto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textViewPicto.setPadding(20, 10, 20, 10);

        // The picto view is kept in the row but hidden when empty.
        if ( !TextUtils.isEmpty(modele.getPicto()) ) {
            FontStyler.applyStyle(this, textViewPicto, modele, 30, Color.BLACK);
        }
        else {
            textViewPicto.setVisibility(View.GONE);
        }
        linearLayoutZoneBouton.addView(textViewPicto);


        TextView textViewNom = new TextView(this);
        textViewNom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        textViewNom.setPadding(30, 20, 30, 20);
        textViewNom.setText(modele.getName());
        textViewNom.setTextColor(Color.BLACK);
        linearLayoutZoneBouton.addView(textViewNom);


        // The text label is added only when the text is non-empty. A zero text color falls back to
        // black, and a zero background color falls back to transparent.
        if ( !TextUtils.isEmpty(modele.getText()) ) {
            TextView textViewLibelle = new TextView(this);
            textViewLibelle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            textViewLibelle.setPadding(30, 20, 30, 20);
            textViewLibelle.setText("" + modele.getText());
            if (modele.parseTextColor() != 0) {
                textViewLibelle.setTextColor(modele.parseTextColor());
            } else {
                textViewLibelle.setTextColor(Color.BLACK);
            }
            if (modele.parseBackgroundColor() != 0) {
                textViewLibelle.setBackgroundColor(modele.parseBackgroundColor());
            } else {
                textViewLibelle.setBackgroundColor(Color.TRANSPARENT);
            }

            linearLayoutZoneBouton.addView(textViewLibelle);
        }

        final Button btUtiliser = new Button(getApplicationContext());
        LinearLayout.LayoutParams layoutParamsBtUtiliser = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsBtUtiliser.setMargins(20, 0, 0, 0);
        btUtiliser.setLayoutParams(layoutParamsBtUtiliser);
        btUtiliser.setText(R.string.evenement_perso_type_liste_bt_use);
        linearLayoutZoneBouton.addView(btUtiliser);

        // The zone and its use button share the same action, so tapping anywhere in the zone works
        // like pressing "use".
        linearLayoutZoneBouton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectModel(state, modele);
            }
        });

        btUtiliser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectModel(state, modele);
            }
        });

        linearLayoutPrincipal.addView(linearLayoutZoneBouton);

        // In select mode the row offers only choosing, so the edit button is left out.
        if ( !selectMode ) {
            final Button btModifier = new Button(getApplicationContext());
            LinearLayout.LayoutParams layoutParamsBtModifier = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsBtModifier.setMargins(0, 0, 0, 0);
            btModifier.setLayoutParams(layoutParamsBtModifier);
            btModifier.setText(R.string.evenement_perso_type_liste_bt_edit);

            btModifier.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditor(modele.getIndex());
                }
            });

            linearLayoutPrincipal.addView(btModifier);
        }

        return linearLayoutPrincipal;
    }

    /**
     * In select mode, the id and name are returned only for a non-null, non-zero index; otherwise
     * the screen finishes without setting a result, and the caller gets RESULT_CANCELED. Outside
     * select mode, the model is applied to the shared state and the screen closes.
     */
    private void selectModel(CalendarState state, PersonalEvent modele) {
        if ( selectMode ) {
            if ( modele.getIndex() != null && modele.getIndex() != 0 ) {
                Intent intentResult = new Intent();
                intentResult.putExtra("ID_INFO_PERSO_TYPE", modele.getIndex());
                intentResult.putExtra("LIBELLE_MODELE", modele.getName());
                // 15515 matches the request code this screen uses with the editor, and it is
                // reused as the result code.
                setResult(15515, intentResult);
            }
            finish();
        }
        else {
            InformationPersoRepository.applyModel(state, modele);
            finish();
        }
    }

    private void openEditor(Integer index) {
        Intent intent = new Intent(this, InformationPersoTypeEditActivity.class);
        // The request code 15515 must match the check in onActivityResult, or the editor's result
        // is ignored.
        intent.putExtra("ID_INFO_PERSO_TYPE", index);
        startActivityForResult(intent, 15515);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the editor closes this list, with or without data. The id, name and
        // IS_CREATION flag are forwarded only when a non-zero id comes back.
        if (15515 == requestCode) {
            if ( data != null ) {
                int idInfoPersoType = data.getIntExtra("ID_INFO_PERSO_TYPE", 0);
                String libelleModele = data.getStringExtra("LIBELLE_MODELE");

                boolean isCreation = data.getBooleanExtra("IS_CREATION", false);

                if ( idInfoPersoType != 0 ) {
                    Intent intentResult = new Intent();
                    intentResult.putExtra("ID_INFO_PERSO_TYPE", idInfoPersoType);
                    intentResult.putExtra("LIBELLE_MODELE", libelleModele);
                    intentResult.putExtra("IS_CREATION", isCreation);
                    setResult(15515, intentResult);
                }
            }
            finish();
        }
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Quand l'utilisateur clique sur le up/home du actionBar on revient en arriere
        finish();
        // Returning null gives no parent to start, so the finish() above is the only thing that
        // happens on up navigation.
        return null;
    }
}
