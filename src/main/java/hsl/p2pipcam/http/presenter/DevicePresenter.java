/*
 * Declares an empty presenter class with no members.
 */
package hsl.p2pipcam.http.presenter;

public class DevicePresenter {

}
