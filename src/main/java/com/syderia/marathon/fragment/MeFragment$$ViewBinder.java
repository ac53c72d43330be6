/*
 * Copies the six views of the Me screen into a MeFragment's fields and clears them again. bind
 * finds each view by id in source, failing on a missing one, and casts it to the field's type;
 * unbind nulls the same six fields.
 */
package com.syderia.marathon.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.syderia.aliwearapp.R;

public class MeFragment$$ViewBinder<T extends MeFragment> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.iv_head, "field 'iv_head'");
        target.iv_head = finder.castView(view, R.id.iv_head, "field 'iv_head'");
        view = finder.findRequiredView(source, R.id.tv_nme, "field 'tv_nme'");
        target.tv_nme = finder.castView(view, R.id.tv_nme, "field 'tv_nme'");
        view = finder.findRequiredView(source, R.id.rl_about, "field 'rl_about'");
        target.rl_about = finder.castView(view, R.id.rl_about, "field 'rl_about'");
        // The field rl_common_problem is bound to the id rl_question; the quoted text names the
        // field, not the id, for the Finder's error message.
        view = finder.findRequiredView(source, R.id.rl_question, "field 'rl_common_problem'");
        target.rl_common_problem = finder.castView(view, R.id.rl_question, "field 'rl_common_problem'");
        view = finder.findRequiredView(source, R.id.rl_feedback, "field 'rl_feedback'");
        target.rl_feedback = finder.castView(view, R.id.rl_feedback, "field 'rl_feedback'");
        view = finder.findRequiredView(source, R.id.exit, "field 'exit'");
        target.exit = finder.castView(view, R.id.exit, "field 'exit'");
    }

    @Override
    public void unbind(T target) {
        target.iv_head = null;
        target.tv_nme = null;
        target.rl_about = null;
        target.rl_common_problem = null;
        target.rl_feedback = null;
        target.exit = null;
    }
}
