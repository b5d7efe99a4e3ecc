/*
 * Switches the owning listener's report row to its in-progress look: link hidden and progress
 * image shown.
 */
package ru.talvovan.app_288000054297;

class ErrorStateRunnable implements Runnable {
    @Override
    public void run() {
        DialogActivity.toggleSendLogsViews(true, this.owner.sendLogsText, this.owner.sendLogsImgLayout);
    }

    final SendLogsClickListener owner;

    ErrorStateRunnable(SendLogsClickListener owner) {
        this.owner = owner;
    }
}
