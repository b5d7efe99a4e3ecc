/*
 * Handles the choice made in a ComplaintDialogButton for a pending complaint. It holds the
 * complaint fields with the ComplaintSubmitListener they came with. Every choice sends the
 * complaint, and choice 2 first adds the target's user id to the blacklist.
 */
package ru.talvovan.app_288000054297.utils;

class ComplaintChoiceListener implements ComplaintDialogButton.ChoiceListener {
    final int badId;
    final String complainText;
    final String complainType;
    final String techInfo;
    final ComplaintSubmitListener submitListener;

    ComplaintChoiceListener(ComplaintSubmitListener submitListener, int badId, String complainType, String complainText, String techInfo) {
        this.submitListener = submitListener;
        this.badId = badId;
        this.complainType = complainType;
        this.complainText = complainText;
        this.techInfo = techInfo;
    }

    @Override // ru.talvovan.app_288000054297.utils.ComplaintDialogButton.ChoiceListener
    public void onChoiceSelected(ComplaintDialogButton which, int choice) {
        // The blacklist entry is written before sending, so it stays even if the complaint request
        // later fails.
        if (choice == 2) {
            ComplaintBlacklist.alterBlacklistUser(this.submitListener.target.getUserId(), true);
        }
        ComplaintBlacklist.sendComplaint(this.submitListener.commentInput, this.badId, this.complainType, this.complainText, this.submitListener.subject, this.techInfo, this.submitListener.activity);
    }
}
