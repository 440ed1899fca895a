/*
 * Drives a line-by-line scan of absolute X/Y DAC positions with a Z shift at each point,
 * controlled by a client over six numbered JVIO channels. main reads scan parameters from
 * algoritmparams.bin, sends the delays, k1 and d1 to the client, then waits for per-point step
 * counts and draw values. For each line it builds a forward array and a return array and runs each
 * through Dxchg2.ExecuteScan with its matching script, streaming the received words back after
 * each pass. Before every line it waits for a control word and fresh parameters; MakeSTOP ends the
 * scan early, and at the end it signals done and waits for stop before closing every channel.
 */
package mlab;

public class Litholinnew {
	static int X_POINTS;
	static int Y_POINTS;

	/**
	 * Scales a client step count into DAC units, so a count of 3 becomes 3 * 65536 = 196608 before
	 * its sign is flipped.
	 */
	static final int DAC_STEP = 0x10000;
	static final int VAL_0_5 = 0x40000000;
	
	/**
	 * These delay defaults are replaced in main, first from the parameter file and then by each
	 * line's command words.
	 */
	static int USTEP_DLY = 400;
	static int USTEP_DLYBW = 800;
	static int pause = 50;
	static int ZUSTEP_DLY = 1;
	
	/**
	 * BRAM handles, looked up by name at the start of main and used with bramRead and bramWrite.
	 */
	static int M_BASE_K;
	static int M_USTEP;
	static int M_ZUSTEP;
	
	static int M_DACX;
	static int M_DACY;
	static int M_DACZ;
	
	static final int PORT_DIR_X		= 3;
	static final int PORT_DIR_Y		= 4;
	static final int PORT_DIR_Z		= 5;

	static final int PORT_X			= 0;
	static final int PORT_Y			= 1;
	static final int PORT_Z			= 2;
	static final int PORT_H			= 2;
	static final int PORT_CNTR		= 5;

	
	/**
	 * Channel numbers passed as the first argument when main opens each JVIO port.
	 */
	public final static int CH_STOP				= 0;
	public final static int CH_DRAWDONE			= 1;
	public final static int CH_DATA_OUT			= 2;
	public final static int CH_PARAMS			= 3;
	public final static int CH_LINEARSTEPS_IN	= 4;
	public final static int CH_DATA_IN			= 5;
	
	/**
	 * Done is written on the draw-done channel after the last line; stop is the control word main
	 * then waits for before closing.
	 */
	public final static int done				= 60;
	public final static int stop				= 100;
	
	public final static int MakeSTOP = 1;
	
	public static void main(String argv[])
	{
		
		int i, j;
		int linearStepsComplete = 0;
		int drawDataComplete = 0;
		int iostatus = 0;
		int cnt1 = 0;
				
		int mode;
		
		M_BASE_K = Simple.bramID( "m_BaseK" ); 
		M_USTEP = Simple.bramID( "m_ustep" );
		M_ZUSTEP = Simple.bramID( "m_Z_ustep" );
		
		M_DACX = Simple.bramID( "dxchg_X" );
		M_DACY = Simple.bramID( "dxchg_Y" );
		M_DACZ = Simple.bramID( "dxchg_Z" );
		
		// The fields main uses start at index 4 (j1), so the array must hold at least 16 words.
		int xyParams[] = Simple.xchgGet( "algoritmparams.bin" );
		
		int j1 = 4;
		
		X_POINTS = xyParams[j1];
		Y_POINTS = xyParams[j1+1];
		mode = xyParams[j1+2];
		int xym_param = xyParams[j1+3];
		int xyDly = xyParams[j1+4];
		int usdly = xyParams[j1+5];
		int usdlybw = xyParams[j1+6];
		
		int z_us = xyParams[j1+7]<<16;

		int xoff = (-xyParams[j1+8]);
		int yoff = (-xyParams[j1+9]);
		
		int k1 = xyParams[j1+10];
		int d1 = xyParams[j1+11];
		
		// drawArr holds one draw value per grid point plus one spare slot, matching the pt_cnt+1
		// capacity of inPortData.
		final int pt_cnt = X_POINTS*Y_POINTS;
		final int drawArr[] = new int[pt_cnt+1];
		final int arr[] = new int[X_POINTS+Y_POINTS+1];
		
		int _xp = X_POINTS;
		int _yp = Y_POINTS;
	
		// Mode 1 swaps the axes: Y becomes the axis scanned along a line and X the axis stepped
		// between lines, so _xp and _yp give points per line and line count.
		if( mode == 1 )
		{
			_xp = Y_POINTS;
			_yp = X_POINTS;
		}

		JVIO outCntrlPort   = new JVIO( CH_STOP, 1, 1, 1, 1, 0 );
		JVIO drawDonePort   = new JVIO( CH_DRAWDONE, 1, 1, 1, 1, 0 );
		JVIO outDATA		= new JVIO( CH_DATA_OUT, 1, 2*pt_cnt , 0 , _xp, 0);
		JVIO outPort        = new JVIO( CH_PARAMS,  4, 1, 1, 1, 0 );
		JVIO inPort			= new JVIO( CH_LINEARSTEPS_IN, (X_POINTS+Y_POINTS+1) , 1, 0, 1, 0 );
		JVIO inPortData		= new JVIO( CH_DATA_IN, pt_cnt+1 , 1, 0 , 1, 0);
		
// Reset the control channels
		int[]	buf1_tmp = new int[1]; 
		buf1_tmp[0] = 0;
		// Zero is written on the control and draw-done channels so that stale values from an
		// earlier run are not read as commands.
		outCntrlPort.Write(buf1_tmp,1,1000);
		outCntrlPort.Invalidate();
		int[]	drawDoneBuf = new int[1];
		drawDoneBuf[0] = 0;
		drawDonePort.Write(drawDoneBuf,1,1000);
			
					
// Waiting start data from client  		
		int[] dirCmd = new int[4];
		dirCmd[0] = xyParams[j1+5];//USTEP_DLY;
		dirCmd[1] = xyParams[j1+6];//USTEP_DLYBW;
		dirCmd[2] = k1;
		dirCmd[3] = d1;
		
		// Each wait loop retries until its call returns a nonzero count, so the scan cannot start
		// until the client has taken the parameters and sent both arrays.
		while(cnt1 == 0){cnt1 = outPort.Write(dirCmd,1,1000);}
		while(linearStepsComplete!=1)
		{linearStepsComplete = inPort.Read(arr,1,(short) -1, false);}
		while(drawDataComplete!=1)
		{drawDataComplete = inPortData.Read(drawArr,1,(short) -1, false);}
		
		int fullSteps[] = new int[X_POINTS];
		int fullStepsY[] = new int[Y_POINTS];
		
		int xstep = 0;
		int ystep = 0;
		
		// The first X_POINTS words of arr are X step counts and the next Y_POINTS are Y step
		// counts; each is scaled and negated, and xstep and ystep keep the totals.
		for(i=0; i<X_POINTS; i++)
		{
			fullSteps[i] = arr[i]*DAC_STEP;
			fullSteps[i]=fullSteps[i]*-1; 
			xstep += fullSteps[i];
		}
			 
		for(j=0; j<Y_POINTS; j++)
		{
			fullStepsY[j] = arr[j+X_POINTS]*DAC_STEP;
			fullStepsY[j]=fullStepsY[j]*-1; 
			ystep += fullStepsY[j];
		}
		
		USTEP_DLY = usdly;
		
		ZUSTEP_DLY = 5;
		// Division binds tighter than the shift, so this is (131072 / 5) << 14 = 26214 << 14 =
		// 429490176.
		int zusdly = 0x20000 / ZUSTEP_DLY << 14;
		int z_len = 1 << 24;

		Simple.bramWrite( M_ZUSTEP, zusdly );
		
		// Every later waypoint is an absolute position built by adding steps to these starting DAC
		// values.
		int dacx = Simple.bramRead(M_DACX);
		int dacy = Simple.bramRead(M_DACY);
		int k = 0;
		
		USTEP_DLY = dirCmd[0];
		USTEP_DLYBW = dirCmd[1];
		
		// With a delay of 400 this gives 131072 / 400 = 327 (integer), then 327 << 14 = 5357568.
		int ustep = 0x20000 / USTEP_DLY << 14;
		
		// The forward step scaled by the delay ratio, for example 65536 * 400 / 800 = 32768; the
		// product fits in an int only while USTEP_DLY is below 32768.
		int bwstep = DAC_STEP * USTEP_DLY / USTEP_DLYBW;
		Simple.bramWrite( M_USTEP, ustep );
//===================	
		
		int line;

		int returnScriptLen = 23;
		
// Forward scan script
		int forwardScript[] = new int[34];
		
		forwardScript[k++] = 0xDDDD0001;
		forwardScript[k++] = 0x00030002;
		// The third word holds the script's own length, so the array size must equal the number of
		// words written into it.
		forwardScript[k++] = forwardScript.length;

		forwardScript[k++] = 0x80050000 + _xp;
		forwardScript[k++] = 0x80030000;
		forwardScript[k++] = 0x00160000;

		forwardScript[k++] = 0x20000000;
		forwardScript[k++] = 0;
		forwardScript[k++] = 0x10000008;
		
		forwardScript[k++] = 0x1b;

		forwardScript[k++] = pause + 0x40000000 - 1;
		forwardScript[k++] = 0x001D0000;
		forwardScript[k++] = 0x20000000;
		forwardScript[k++] = 0;
		forwardScript[k++] = 0x10000008;
		
		forwardScript[k++] = 0x00208000;
		forwardScript[k++] = 0;
		forwardScript[k++] = 0x001D0000;
		forwardScript[k++] = 0x20000000;
		forwardScript[k++] = 0;
		forwardScript[k++] = 0x10000008;
		
		forwardScript[k++] = 0x80050000;
		
		forwardScript[k++] = 0x4;
		forwardScript[k++] = 0x4;
		forwardScript[k++] = 0x3;
		forwardScript[k++] = 1;
		forwardScript[k++] = 0;
		forwardScript[k++] = 1;
		forwardScript[k++] = 2;
		
		forwardScript[k++] = 2;
		forwardScript[k++] = 5;
		forwardScript[k++] = 2;
		forwardScript[k++] = 1;
		
		forwardScript[k++] = 0xffffffff;
		
// Return pass and line step script
		k = 0;
		
		int[] returnScript = new int[returnScriptLen];
		
		returnScript[k++] = 0xDDDD0001;
		returnScript[k++] = 0x00030002;
		// Like the forward script, all 23 slots are filled, so returnScriptLen must match the word
		// count.
		returnScript[k++] = returnScript.length;

		returnScript[k++] = 0x80090000 + _xp;
		returnScript[k++] = 0x00100000;

		returnScript[k++] = 0x20000000;
		returnScript[k++] = 0;
		returnScript[k++] = 0x10000008;
		returnScript[k++] = 0x80030000;
		returnScript[k++] = 0x00100000;
		returnScript[k++] = 0x20000000;
		returnScript[k++] = 0;
		returnScript[k++] = 0x10000008;
		
		returnScript[k++] = 0x15;

		returnScript[k++] = pause + 0x40000000 - 1;
		returnScript[k++] = 0x80090000;
	
		returnScript[k++] = 0x00000004;
		returnScript[k++] = 0x00000004;
		returnScript[k++] = 0x00000003;		
		returnScript[k++] = 0x00000001;		
		returnScript[k++] = 0x00000000;
		returnScript[k++] = 0x00000001;
		returnScript[k++] = 0x00000002;
		
		int shift;
		
		// Forward arrays take 9 words per point; return arrays take 4 per point plus one 4-word
		// record for the line step.
		final int[] waitArr = new int[9*_xp];
		final int[] backArr = new int[4*(_xp+1)];
		final int[] recieveArr = new int[_xp];
		
		int sumscan=0;

		// Line counts down from _yp, so _yp - line is the zero-based row index used for draw
		// values and line steps.
		for(line = _yp; line > 0; line--)
		{
			do
			{
				// A control word must arrive before each line; the loop keeps polling until one
				// does.
				cnt1 = outCntrlPort.Read(buf1_tmp,1,(short) 300, true);
			}while(cnt1 == 0);
			
			if( buf1_tmp[0] == MakeSTOP )
			{
				break;
			}
			
			do 
			{
				// The client may change the delays, k1 and d1 between lines, so ustep and bwstep
				// are recomputed each time.
				cnt1 = outPort.Read( dirCmd, 1, (short) 200 , true );
				
			} while( cnt1 == 0 );
			
			
			k1 = dirCmd[2];
			d1 = dirCmd[3];
			
			USTEP_DLY = dirCmd[0];
			USTEP_DLYBW = dirCmd[1];
		
			ustep = 0x20000 / USTEP_DLY << 14;
			int step = -DAC_STEP;
			
			bwstep = -step * USTEP_DLY / USTEP_DLYBW;
			
			Simple.bramWrite( M_USTEP, ustep );

			// Forward pass with the Z moves for this line
			k=0;
			for(i=0;i<_xp;i++)
			{
				// k1 above zero multiplies the draw value and k1 below zero divides it by |k1|;
				// for example 5 with k1 = 3 gives 15, and 10 with k1 = -4 gives -10 / -4 = 2.
				if( k1 > 0 )
					shift = drawArr[(_yp-line)*_xp+i] * k1;
				else
					shift = (drawArr[(_yp-line)*_xp+i] * (-1))/k1;
	
				// The step word goes in the slot for the scanned axis, matching the dacy, dacx
				// order of the position words that follow.
				if( mode == 0 )
				{
					dacx += fullSteps[i];
					waitArr[k++] = 0;
					waitArr[k++] = step;
				}
				else
				{
					dacy += fullStepsY[i];
					waitArr[k++] = step;
					waitArr[k++] = 0;
				}

				waitArr[k++] = dacy;
				waitArr[k++] = dacx;
								
				// Each point's record places -z_len and z_len around the negated shift and a d1
				// word that is zero when the shift is zero.
				waitArr[k++] = -z_len;
				waitArr[k++] = -shift;

				if( shift != 0 )
					waitArr[k++] = d1;
				else 
					waitArr[k++] = 0;

				waitArr[k++] = z_len;
				waitArr[k++] = 0x0;
			}//i
			
			Dxchg2.ExecuteScan(waitArr,recieveArr,forwardScript,1);
			
			// WriteEx may send only part of the array, so the loop advances the offset until all
			// _xp words are sent, before the next pass reuses recieveArr.
			for(int sent = 0; sent != _xp; sent += outDATA.WriteEx(recieveArr,sent,_xp-sent,1000)) {}
			outDATA.Invalidate();
			
			// Return pass
			j=0;
			for(i=0; i<_xp; i++)
			{
				if( mode == 0 )
				{
					// The same steps are subtracted in reverse order, so after this loop the
					// scanned axis is back at its value from before the forward pass.
					dacx -= fullSteps[_xp-1-i];
					backArr[j++] = 0;
					backArr[j++] = bwstep;
				}
				else
				{
					dacy -= fullStepsY[_xp-1-i];
					backArr[j++] = bwstep;
					backArr[j++] = 0;
				}
				
				backArr[j++] = dacy;
				backArr[j++] = dacx;
			}
			
			// Step to the next line, or back to the start after the last one
			if( line > 1 )
			{
				// The slow axis advances by the step for the current row, and the record uses the
				// forward step value.
				if( mode == 0 )
				{
					dacy += fullStepsY[_yp-line];
					backArr[j++] = step;
					backArr[j++] = 0;
				}
				else
				{
					dacx += fullSteps[_yp-line];
					backArr[j++] = 0;
					backArr[j++] = step;
				}
			}
			else if( mode == 0 )
			{
				// Only the first _yp-1 line steps were taken, so subtracting ystep minus the last
				// entry returns Y to where the scan began. For example, three lines of -a each
				// give -3a - (-a) = -2a.
				dacy -= ystep-fullStepsY[_yp-1];
				backArr[j++] = bwstep;
				backArr[j++] = 0;
			}
			else
			{
				dacx -= xstep-fullSteps[_yp-1];
				backArr[j++] = 0;
				backArr[j++] = bwstep;
			}
			
			// The last record holds the target position after the line step or the return to the
			// start.
			backArr[j++] = dacy;
			backArr[j++] = dacx;
			
			Dxchg2.ExecuteScan(backArr,recieveArr,returnScript,1);
			
			for(int sent = 0; sent != _xp; sent += outDATA.WriteEx(recieveArr,sent,_xp-sent,1000)) {}
			outDATA.Invalidate();
	
		}//for i==y
		
		
		// Done is repeated until drawDonePort.Write reports a nonzero count.
		drawDoneBuf[0] = done;
		
		do
		{	iostatus = drawDonePort.Write(drawDoneBuf,1,300);	}
		while(iostatus==0);
		drawDonePort.Invalidate();		

		
		Simple.Sleep(1000);

		// buf1_tmp still holds the last control word read, so this loop exits at once if stop has
		// already arrived.
		while(buf1_tmp[0]!=stop)
		{
			outCntrlPort.Read(buf1_tmp,1,(short) 1000, false);
		}
		
		outPort.Close();
		drawDonePort.Close();
		outDATA.Close();
		outCntrlPort.Close();
		inPortData.Close();
		inPort.Close();
	}
}
