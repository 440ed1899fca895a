// Stand-in for the scanning controller's scan engine. The controller is a device that is not here:
// this prints the points it is given and takes a plain count as its sensor.
package mlab;

public class Dxchg2
{
	// Samples taken since start.
	static int taken = 0;

	public static void ExecuteScan( int[] points, int[] samples, int[] script, int runs )
	{
		StringBuilder line = new StringBuilder( "scan" );
		for( int i = 0; i < points.length; i++ )
		{
			line.append( ' ' ).append( points[i] );
		}
		System.out.println( line );
		for( int i = 0; i < samples.length; i++ )
		{
			samples[i] = ++taken;
		}
	}
}
