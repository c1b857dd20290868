/*
 * Builds a study screen from StudyData with collapsible syntax cards, collapsible concept cards
 * and a quiz that shows one question at a time. onCreateView inflates the layout and caches its
 * views before filling the cards and starting the quiz, because those steps write into the cached
 * fields. The quiz uses one button in two modes: a first press grades the checked radio button
 * against the stored correct index and shows the result, and a second press loads the next
 * question. The question counter lives in StudyData, so a recreated fragment continues the
 * sequence instead of restarting it.
 */
package com.dorletec.mysql;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class StudyFragment extends Fragment {

    private LinearLayout syntaxContainer;
    private LinearLayout conceptContainer;
    private TextView quizQuestion;
    private RadioGroup quizChoices;
    private TextView quizResult;
    private StudyData.QuizItem currentQuiz;
    /**
     * Copied from currentQuiz whenever a question loads. Grading compares it with the zero-based
     * child position of the checked button.
     */
    private int correctIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_study, container, false);
        syntaxContainer = view.findViewById(R.id.study_syntax_container);
        conceptContainer = view.findViewById(R.id.study_concept_container);
        quizQuestion = view.findViewById(R.id.study_quiz_question);
        quizChoices = view.findViewById(R.id.study_quiz_choices);
        quizResult = view.findViewById(R.id.study_quiz_result);

        // These calls must come after the field assignments above, since the helpers read the
        // containers and quiz views directly.
        fillSyntaxCards(inflater);
        fillConceptCards(inflater);
        setupQuiz(view);

        return view;
    }

    private void fillSyntaxCards(LayoutInflater inflater) {
        for (final StudyData.SyntaxItem item : StudyData.getSyntaxList()) {
            // Inflating against the container without attaching lets the card's layout params
            // resolve for that container before addView.
            View card = inflater.inflate(R.layout.item_syntax_card, syntaxContainer, false);
            TextView title = card.findViewById(R.id.syntax_title);
            final TextView example = card.findViewById(R.id.syntax_example);
            title.setText(item.title);
            example.setText(item.example);
            // Examples start hidden. Each card's listener toggles only its own example view, which
            // it captures as a final local.
            example.setVisibility(View.GONE);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    example.setVisibility(example.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
            });
            syntaxContainer.addView(card);
        }
    }

    /**
     * Mirrors fillSyntaxCards for concepts: each definition starts hidden and is toggled by
     * tapping its own card.
     */
    private void fillConceptCards(LayoutInflater inflater) {
        for (final StudyData.ConceptItem item : StudyData.getConceptList()) {
            View card = inflater.inflate(R.layout.item_concept_card, conceptContainer, false);
            TextView term = card.findViewById(R.id.concept_term);
            final TextView def = card.findViewById(R.id.concept_def);
            term.setText(item.term);
            def.setText(item.definition);
            def.setVisibility(View.GONE);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    def.setVisibility(def.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                }
            });
            conceptContainer.addView(card);
        }
    }

    private void setupQuiz(final View view) {
        loadNextQuestion();
        final Button submitBtn = view.findViewById(R.id.study_quiz_submit);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible result means the current question has already been graded. This press
                // therefore acts as the next-question button and restores the submit label.
                if (quizResult.getVisibility() == View.VISIBLE) {
                    loadNextQuestion();
                    submitBtn.setText("提交答案");
                    return;
                }
                int checkedId = quizChoices.getCheckedRadioButtonId();
                // RadioGroup reports View.NO_ID when no button is checked.
                if (checkedId == View.NO_ID) {
                    Toast.makeText(getContext(), "请先选择答案", Toast.LENGTH_SHORT).show();
                    return;
                }
                RadioButton selected = quizChoices.findViewById(checkedId);
                // The index is the button's position in the group. It matches the options order
                // because loadNextQuestion empties the group and adds one button per option in
                // array order. For example, checking the second option gives 1, which matches a
                // correctIndex of 1.
                int selectedIndex = quizChoices.indexOfChild(selected);
                if (selectedIndex == correctIndex) {
                    quizResult.setText("答对了！");
                    quizResult.setTextColor(0xFF2E7D32);
                } else {
                    // The correct answer is shown one-based, so a correctIndex of 1 reads as item
                    // 2.
                    quizResult.setText("答错了，正确答案是第 " + (correctIndex + 1) + " 项。");
                    quizResult.setTextColor(0xFFC62828);
                }
                // Showing the result switches the button to next-question mode for the following
                // press.
                quizResult.setVisibility(View.VISIBLE);
                submitBtn.setText("下一题");
            }
        });
    }

    private void loadNextQuestion() {
        // Advances StudyData's shared counter, so each call brings up the next question in the
        // bank.
        currentQuiz = StudyData.getNextQuiz();
        correctIndex = currentQuiz.correctIndex;
        quizQuestion.setText(currentQuiz.question);
        // Hiding the result puts the button back into grading mode.
        quizResult.setVisibility(View.GONE);
        // clearCheck drops the previous selection (removing the views alone leaves its id checked),
        // and clearing the views keeps child indexes aligned with the new options.
        quizChoices.clearCheck();
        quizChoices.removeAllViews();
        if (currentQuiz.options != null) {
            for (int i = 0; i < currentQuiz.options.length; i++) {
                RadioButton rb = new RadioButton(getContext());
                rb.setText(currentQuiz.options[i]);
                // RadioGroup tracks the checked button by id, so each button needs a distinct id.
                // generateViewId supplies a fresh id on every call.
                rb.setId(View.generateViewId());
                quizChoices.addView(rb);
            }
        }
    }
}
