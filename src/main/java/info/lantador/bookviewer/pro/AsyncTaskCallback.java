/*
 * Callback pair that reports a task's success or failure, each with a string argument.
 */
package info.lantador.bookviewer.pro;

public interface AsyncTaskCallback {
	void onSuccessTask(String arg);
	void onFailedTask(String arg);
}
