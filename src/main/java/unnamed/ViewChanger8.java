package unnamed;

import com.decision.rp.ds.ProcedureTable;
import com.decision.rp.ps.CaptureAdapterProcedure;
import com.decision.rp.user.Adaptlet;

import java.util.Properties;

/*电视组动切换*/
public class ViewChanger8 extends Adaptlet implements Runnable {
	protected Thread thread;
	protected CaptureAdapterProcedure captureAdapterProcedure;
	private int[] view= new int[8];
	public ViewChanger8(){
		captureAdapterProcedure = (CaptureAdapterProcedure)ProcedureTable.getInstance().get(2);
	}
	protected void changeplace(int which) throws Exception{
		// Example: from 0 to 7, group 2 gives view[2]=7 and view[7]=2. Group 2 again swaps them
		// back, and group 7 keeps the order but still lays the views out again.
		int  tmp=view[which];view[which]=view[7];view[7]=tmp;
		try {
			captureAdapterProcedure.reset();
			captureAdapterProcedure.place(view[0],0,0,3,1,1);
			captureAdapterProcedure.place(view[1],1,0,2,1,1);
			captureAdapterProcedure.place(view[2],2,0,1,1,1);
			captureAdapterProcedure.place(view[3],3,0,0,1,1);
			captureAdapterProcedure.place(view[4],4,1,0,1,1);
			captureAdapterProcedure.place(view[5],5,2,0,1,1);
			captureAdapterProcedure.place(view[6],6,3,0,1,1);
			captureAdapterProcedure.place(view[7],7,1,1,3,3);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * No images are served.
	 */
	public byte[] requestImage(String type, Properties property) {
		return null;
	}

	public void run() {
	}

	public void start() {
		for (int i=0;i<8;i++){
			view[i]=i;
		}
		thread = new Thread(this);
		thread.start();
		
}

	/**
	 * You should stop procedure service.
	 */
	public void stop() {
	thread = null;
}

	/**
	 * An adaptlet is dispached by an event change from the procedure service.
	 */

	public void valueChanged(int card, int port, int group, int value) {
		
		try {
			// Setting the line back to 0 afterwards lets the next event on it trigger again.
			if(card ==4 && port ==1 && group<8 && value == 1){
				changeplace(group);
				set(4,1,group,0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
