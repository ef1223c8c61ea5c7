package unnamed;

import com.decision.rp.ds.ProcedureTable;
import com.decision.rp.ps.CaptureAdapterProcedure;
import com.decision.rp.user.Adaptlet;

import java.util.Properties;

/*电视组动切换*/
public class ViewChanger extends Adaptlet implements Runnable {
	protected Thread thread;
	protected CaptureAdapterProcedure captureAdapterProcedure;
	protected int c1=0,c2=1,c3=2,c4=3;
	public ViewChanger(){
		// The capture procedure is looked up once, at construction, from slot 2 of the procedure
		// table.
		captureAdapterProcedure = (CaptureAdapterProcedure)ProcedureTable.getInstance().get(2);
	}
	protected void changeplace(int c1,int c2,int c3,int c4) throws Exception{
		try {
		// reset runs before the four place calls, so every change places all four views again.
		captureAdapterProcedure.reset();
		captureAdapterProcedure.place(c1,0,0,0,1,1);//1在0x0 size 1x1
		captureAdapterProcedure.place(c2,1,0,1,1,1);
		captureAdapterProcedure.place(c3,2,0,2,1,1);
		captureAdapterProcedure.place(c4,3,1,0,3,4);//4在0x1  size 3x4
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
	try {
	thread = new Thread(this);
	thread.start();
	} catch (Exception e) {
	e.printStackTrace();
	}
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
			if(card ==4 && port ==1 && group==0 && value == 1){
				int tmp=c1;c1=c4;c4=tmp;
				changeplace(c1,c2,c3,c4);
				set(4,1,0,0);
			}
			else if(card ==4 && port ==1 && group==1 && value == 1){
				int tmp=c2;c2=c4;c4=tmp;
				changeplace(c1,c2,c3,c4);
				set(4,1,1,0);
			}
			else if(card ==4 && port ==1 && group==2 && value == 1){
				int tmp=c3;c3=c4;c4=tmp;
				changeplace(c1,c2,c3,c4);
				set(4,1,2,0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
