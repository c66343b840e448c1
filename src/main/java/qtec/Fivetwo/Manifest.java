/*
 * Declares the app's custom map-receive permission name as a string constant.
 */
package qtec.Fivetwo;

public final class Manifest {

	public static final class permission {

		public static final String MAPS_RECEIVE = "qtec.Fivetwo.permission.MAPS_RECEIVE";
	}
}
