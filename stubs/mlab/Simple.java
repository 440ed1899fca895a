// Stand-in for the scanning controller's system calls: block-RAM cells, exchange files and sleep.
// The controller is a device that is not here; this only lets the program run on a PC.
package mlab;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class Simple
{
	// A cell's number is its place in these lists.
	static ArrayList<String> names = new ArrayList<String>();
	static ArrayList<Integer> cells = new ArrayList<Integer>();

	public static int bramID( String name )
	{
		int id = names.indexOf( name );
		if( id < 0 )
		{
			id = names.size();
			names.add( name );
			cells.add( 0 );
		}
		return id;
	}

	public static int bramRead( int id )
	{
		return cells.get( id );
	}

	public static void bramWrite( int id, int value )
	{
		cells.set( id, value );
		System.out.println( "bram " + names.get( id ) + " " + value );
	}

	// The named file from the working directory, as little-endian 32-bit ints.
	public static int[] xchgGet( String name )
	{
		byte[] bytes;
		try
		{
			bytes = Files.readAllBytes( Paths.get( name ) );
		}
		catch( IOException e )
		{
			throw new UncheckedIOException( e );
		}
		ByteBuffer data = ByteBuffer.wrap( bytes ).order( ByteOrder.LITTLE_ENDIAN );
		int[] words = new int[bytes.length / 4];
		for( int i = 0; i < words.length; i++ )
		{
			words[i] = data.getInt();
		}
		return words;
	}

	public static void Sleep( int ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch( InterruptedException e )
		{
			Thread.currentThread().interrupt();
		}
	}
}
