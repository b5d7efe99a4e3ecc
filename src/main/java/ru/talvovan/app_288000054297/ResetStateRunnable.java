/*
 * Restores the owning listener's report row: link shown again and progress image hidden.
 */
package ru.talvovan.app_288000054297;

class ResetStateRunnable implements Runnable {
    @Override
    public void run() {
        DialogActivity.toggleSendLogsViews(false, this.owner.sendLogsText, this.owner.sendLogsImgLayout);
    }

    final SendLogsClickListener owner;

    ResetStateRunnable(SendLogsClickListener owner) {
        this.owner = owner;
    }
}
