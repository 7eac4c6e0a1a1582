/*
 * Shows each player's score for a module, one line per player, and moves to the next module when
 * the continue button is pressed.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Module;

public class MultiplayerModuleScoreFragment extends ModuleFragment<Module> {

    public static MultiplayerModuleScoreFragment newInstance(String scenarioId, String moduleId, int[] scores){
        MultiplayerModuleScoreFragment f = new MultiplayerModuleScoreFragment();
        Bundle bundle = new Bundle();
        bundle.putString("scenario", scenarioId);
        bundle.putString("module", moduleId);
        // The array travels in the arguments, so it is kept when the fragment is recreated.
        bundle.putIntArray("scores", scores);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multiplayer_module_score, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int[] scores = getArguments().getIntArray("scores");
        StringBuilder text = new StringBuilder();
        // Players are numbered from 1, and lines are joined without a trailing break; scores {12,
        // 7} give two lines, for players 1 and 2.
        for(int i = 0; i < scores.length; i++){
            if(i > 0){
                text.append('\n');
            }
            text.append(getString(R.string.multiplayer_module_score_player_template, i + 1, scores[i]));
        }
        ((TextView) view.findViewById(R.id.scores)).setText(text);

        view.findViewById(R.id.button_continue).setOnClickListener(v -> loadNextModule());

        // applyTheme reads getView(), so it runs here, once the view is set, rather than in
        // onCreate.
        applyTheme();
    }
}
