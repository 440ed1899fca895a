package mlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the program as the controller does, in a JVM of its own, with the client's lines on its
// standard input and the stand-in controller printing what it is given.
public class LitholinnewTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Linear steps X 1 2 3, Y 4 5; drawing values 0 5 0 for the first line, 7 0 3 for the second.
	static final String DATA = "4 1 2 3 4 5 0\n5 0 5 0 7 0 3 0\n";

	// params are ints 4 to 15 of algoritmparams.bin: X_POINTS, Y_POINTS, mode, 0, 0, usdly, usdlybw,
	// 0, 0, 0, k1, d1.
	List<String> run( String client, int... params ) throws Exception
	{
		ByteBuffer file = ByteBuffer.allocate( 64 ).order( ByteOrder.LITTLE_ENDIAN );
		file.position( 16 );
		for( int i = 0; i < params.length; i++ )
		{
			file.putInt( params[i] );
		}
		File dir = folder.getRoot();
		Files.write( new File( dir, "algoritmparams.bin" ).toPath(), file.array() );
		File in = new File( dir, "client.txt" );
		File out = new File( dir, "out.txt" );
		Files.write( in.toPath(), client.getBytes( StandardCharsets.US_ASCII ) );

		String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
		String classes = new File( Litholinnew.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).getPath();
		Process p = new ProcessBuilder( java, "-cp", classes, "mlab.Litholinnew" ).directory( dir )
				.redirectInput( in ).redirectOutput( out ).redirectError( ProcessBuilder.Redirect.INHERIT ).start();
		boolean ended = p.waitFor( 30, TimeUnit.SECONDS );
		if( !ended )
		{
			p.destroyForcibly();
		}
		assertTrue( "the program did not end", ended );
		assertEquals( 0, p.exitValue() );
		return Files.readAllLines( out.toPath() );
	}

	@Test
	public void scanAlongX() throws Exception
	{
		List<String> lines = run( DATA + "0 0\n3 400 800 2 10\n0 0\n3 400 800 2 10\n0 100\n", 3, 2, 0, 0, 0, 400, 800, 0, 0, 0, 2, 10 );
		assertEquals( Arrays.asList(
				"0 0",
				"1 0",
				"3 400 800 2 10",
				"bram m_Z_ustep 429490176",
				"bram m_ustep 5357568",
				"bram m_ustep 5357568",
				"scan 0 -65536 0 -65536 -16777216 0 0 16777216 0 0 -65536 0 -196608 -16777216 -10 10 16777216 0 0 -65536 0 -393216 -16777216 0 0 16777216 0",
				"2 1 2 3",
				"scan 0 32768 0 -196608 0 32768 0 -65536 0 32768 0 0 -65536 0 -262144 0",
				"2 4 5 6",
				"bram m_ustep 5357568",
				"scan 0 -65536 -262144 -65536 -16777216 -14 10 16777216 0 0 -65536 -262144 -196608 -16777216 0 0 16777216 0 0 -65536 -262144 -393216 -16777216 -6 10 16777216 0",
				"2 7 8 9",
				"scan 0 32768 -262144 -196608 0 32768 -262144 -65536 0 32768 -262144 0 32768 0 0 0",
				"2 10 11 12",
				"1 60" ), lines );
	}

	@Test
	public void scanAlongY() throws Exception
	{
		// 2 X points by 3 Y points: steps X 1 2, Y 3 4 5, and each line runs along Y.
		List<String> lines = run( DATA + "0 0\n3 400 800 2 10\n0 0\n3 400 800 2 10\n0 100\n", 2, 3, 1, 0, 0, 400, 800, 0, 0, 0, 2, 10 );
		assertEquals( Arrays.asList(
				"scan -65536 0 -196608 0 -16777216 0 0 16777216 0 -65536 0 -458752 0 -16777216 -10 10 16777216 0 -65536 0 -786432 0 -16777216 0 0 16777216 0",
				"2 1 2 3",
				"scan 32768 0 -458752 0 32768 0 -196608 0 32768 0 0 0 0 -65536 0 -65536",
				"2 4 5 6",
				"bram m_ustep 5357568",
				"scan -65536 0 -196608 -65536 -16777216 -14 10 16777216 0 -65536 0 -458752 -65536 -16777216 0 0 16777216 0 -65536 0 -786432 -65536 -16777216 -6 10 16777216 0",
				"2 7 8 9",
				"scan 32768 0 -458752 -65536 32768 0 -196608 -65536 32768 0 0 -65536 0 32768 0 0",
				"2 10 11 12",
				"1 60" ), lines.subList( 6, lines.size() ) );
	}

	@Test
	public void parametersChangeBetweenLines() throws Exception
	{
		// Delays 200 and 100, k1 -4 and d1 7 for the second line: shifts 7/4=1, 0/4=0 and 3/4=0.
		List<String> lines = run( DATA + "0 0\n3 400 800 2 10\n0 0\n3 200 100 -4 7\n0 100\n", 3, 2, 0, 0, 0, 400, 800, 0, 0, 0, 2, 10 );
		assertEquals( Arrays.asList(
				"bram m_ustep 10731520",
				"scan 0 -65536 -262144 -65536 -16777216 -1 7 16777216 0 0 -65536 -262144 -196608 -16777216 0 0 16777216 0 0 -65536 -262144 -393216 -16777216 0 0 16777216 0",
				"2 7 8 9",
				"scan 0 131072 -262144 -196608 0 131072 -262144 -65536 0 131072 -262144 0 131072 0 0 0",
				"2 10 11 12",
				"1 60" ), lines.subList( 10, lines.size() ) );
	}

	@Test
	public void stopEndsTheScanAndStillSendsDone() throws Exception
	{
		// A stop before the second line, then a stray control word after done, then 100.
		List<String> lines = run( DATA + "0 0\n3 400 800 2 10\n0 1\n0 0\n0 100\n", 3, 2, 0, 0, 0, 400, 800, 0, 0, 0, 2, 10 );
		assertEquals( Arrays.asList(
				"scan 0 32768 0 -196608 0 32768 0 -65536 0 32768 0 0 -65536 0 -262144 0",
				"2 4 5 6",
				"1 60" ), lines.subList( 8, lines.size() ) );
	}
}
