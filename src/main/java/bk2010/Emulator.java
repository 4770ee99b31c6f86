/*
 * Builds an emulated BK machine from a MachineConfiguration and runs it one frame at a time. main
 * loads the saved settings and the command line, opens a fullscreen or windowed display and
 * constructs the Emulator. The constructor connects the CPU, clocks, drives, sound, frame buffers
 * and debugger to one shared BaseBK001x. runEmulator then repeats a cycle. runFrame executes
 * instructions until the machine's frame counter changes, and the picture is optionally mixed and
 * copied into the indexed images. Heartbeat listeners run, the pace is set by the sound renderer
 * or by sleeping, and processInput applies key events until exit is requested.
 */
package bk2010;

import bk2010.gui.BK2010Display;
import bk2010.gui.BK2010ExclusiveDisplay;
import bk2010.gui.BK2010WindowedDisplay;
import bk2010.gui.NoExclusiveModeException;
import bk2010.gui.Palette;
import bk2010.gui.debugger.DebuggerFrame;
import bk2010.gui.debugger.memscape.MemScapePanel;
import bk2010.gui.dialogs.DiskChangeDialog;
import bk2010.gui.dialogs.LauncherHWConfigurationDialog;
import bk2010.hardware.BaseBK001x;
import bk2010.hardware.TimeScaler;
import bk2010.hardware.TimeSource;
import bk2010.hardware.bus.QBusReadDTO;
import bk2010.hardware.bus.registers.AZAY;
import bk2010.hardware.bus.registers.FDDController;
import bk2010.hardware.bus.registers.HDDControllerIO;
import bk2010.hardware.bus.registers.SimpleHDDController;
import bk2010.hardware.cpu.K1801VM1;
import bk2010.hardware.smk.HDD;
import bk2010.io.FakeTape;
import bk2010.io.FloppyDisk;
import bk2010.io.JoystickMapper;
import bk2010.io.KeyMapper;
import bk2010.io.Mouse;
import bk2010.preferences.ColorModes;
import bk2010.preferences.MachineConfiguration;
import bk2010.preferences.MonoColor;
import bk2010.preferences.WindowSizes;
import bk2010.preferences.types.Disk;
import bk2010.recorder.VideoRecorder;
import bk2010.sound.AY8910;
import bk2010.sound.NoSoundException;
import bk2010.sound.SoundRenderer;
import bk2010.sound.StreamOutput;
import bk2010.sound.WaveReader;
import bk2010.sound.WaveWriter;
import bk2010.util.BootLog;
import bk2010.util.Log;
import bk2010.util.Profiler;
import bk2010.util.ScreenshotSaver;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.UIManager;

public final class Emulator {

    static final int maxSkippedFrames=4;
    /**
     * Set per model in the constructor. Both values give a 20.48 ms frame: 81920 / 4 MHz and 61440
     * / 3 MHz.
     */
    long cyclesPerFrame;
    /**
     * When true, runEmulator paces frames with the wall clock instead of leaving timing to the
     * sound renderer. The constructor clears it only after audio setup succeeds.
     */
    static boolean isSilent=true;

    /**Use the hard disk controller with a mounted image in SMK configurations*/
    protected boolean realHDD=true;

    /**
     * Final, so each constructor path assigns it exactly once. It is false in fullscreen even when
     * the debugger was requested.
     */
    protected final boolean debuggerEnabled;
    /**
     * True while execution is held in the debugger. A CPU break result or the break key sets it,
     * and invokeDebugger returning false clears it.
     */
    protected boolean debuggerOn;
    protected DebuggerFrame debugger;
    /**
     * Passed to DebuggerFrame, so the frame and this class see the same mode.
     */
    protected DebuggerState debuggerState=new DebuggerState();

    protected MemScapePanel msp;

    protected MachineConfiguration hwConf;
    protected BK2010Display display;

    /**Main machine*/
    protected BaseBK001x machine;
    /**Main cpu*/
    protected K1801VM1 cpu;
    /**Sound synthesizers*/
    protected AY8910 synthA, synthB;

    /**
     * Derives a 12 MHz time base from the CPU by an integer ratio: 12000000/4000000 = 3 on 11M and
     * 12000000/3000000 = 4 otherwise.
     */
    protected TimeSource clock12MHz;

    protected FloppyDisk driveA, driveB;
    protected HDDControllerIO hdd;

    /**
     * The picture copied to renderedImage each frame. With mixing it holds the blend of both
     * mixBuffers; without mixing the machine draws straight into it.
     */
    protected byte[] frameBuffer;
    protected boolean fakeTape, cfg11M;

    /**
     * When true, frames alternate between mixBuffers and frameBuffer shows their blend.
     */
    protected boolean mixFrames;
    /**
     * The buffer the machine is currently rasterizing into.
     */
    protected byte[] targetBuffer;
    protected byte[] singleBuffer;
    protected byte[][] mixBuffers;
    /**
     * Index of the mixBuffers entry receiving the current frame; flipped after each mix.
     */
    protected int frameToggle=0;

    /**
     * Native 512x256 picture; displayImage is the same picture scaled to 1024x768, which is 2x
     * horizontally and 3x vertically.
     */
    BufferedImage renderedImage;
    BufferedImage displayImage;

    boolean drawUpscaled;

    VideoRecorder recorder;

    SoundRenderer sr;
    StreamOutput so;

    static int screenshots=0;

    /**How many nanoseconds per frame of game time?*/
    static final long FRAME_NANOS=20_000_000;
    static final long FRAMESKIP_SLACK_NANOS=30_000_000;
    /**
     * If the loop is more than this far behind schedule, the schedule is moved forward instead of
     * catching up.
     */
    static final long MAX_SLACK_NANOS=100_000_000;

    /**Configure the system to run*/
    public Emulator(MachineConfiguration hwc, BK2010Display bdp, boolean useUpscaled) throws IOException {
        // Variables
        hwConf=hwc; display=bdp;
        drawUpscaled=useUpscaled;
        long CPUfreq;

        String machineConf=hwConf.machine.getSelectedName();
        // Model features come from substrings of the selected machine name, and SMK implies disk
        // support.
        boolean cfgSMK=machineConf.indexOf("SMK")>=0;
        boolean cfgDisk=cfgSMK || machineConf.indexOf("DISK")>=0;
        boolean cfgDiskBasic=cfgDisk && machineConf.indexOf("BASIC")>=0;
        // An 11M name forces disk support and disables the disk BASIC variant, whatever other
        // substrings are present.
        if ((machineConf.indexOf("11M"))>=0) {
            cfgDisk=true; cfgDiskBasic=false;
            cfg11M=true;
        } else
            cfg11M=false;

        // Create core hardware
        if (cfg11M) {
            CPUfreq=4_000_000; cyclesPerFrame=81920;
        } else {
            CPUfreq=3_000_000; cyclesPerFrame=61440;
        }
        machine=new BaseBK001x(display.getMouse(), cfgSMK);
        cpu=new K1801VM1(machine);
        // The machine timer counts raw CPU cycles, while the machine itself gets the scaled 12 MHz
        // clock.
        machine.timer.setTimeSource(cpu);
        clock12MHz=new TimeScaler(cpu, (int)(12_000_000/CPUfreq));
        machine.setTimeSource(clock12MHz, 12_000_000);

        // Profiling
        if (hwConf.doProfile)
            cpu.setProfiler(new Profiler().setEnable(true));

        // Mode 3 selects the model's default color mode
        int cmode=ColorModes.values[hwConf.colorMode.getSelected()];
        if (cmode==3)
            cmode=cfg11M ? 2 : 1;
        machine.setColorMode(cmode);

        // Disk drives
        if (cfgDisk) {
            // Drives start empty and are attached through the controller before any image is
            // mounted.
            driveA=new FloppyDisk(CPUfreq);
            driveB=new FloppyDisk(CPUfreq);
            FDDController fdc=new FDDController(driveA, driveB, cpu);
            machine.attach(fdc);
            if (hwConf.diskA.doMount.getState())
                driveA.mountImage(hwConf.diskA.imageFile,
                        hwConf.diskA.readOnly.getState());
            if (hwConf.diskB.doMount.getState())
                driveB.mountImage(hwConf.diskB.imageFile,
                        hwConf.diskB.readOnly.getState());
            // Applied for every disk configuration; 11M configurations make a further model call
            // below.
            machine.setFDD10Model();
            if (cfgDiskBasic)
                fdc.setMemorySelector(machine, false);
            // 11M memory
            if (cfg11M) {
                if (cfgSMK) {
                    machine.setSMK11Model();
                    fdc.setMemorySelector(machine, true);

                    // Hard disk drives in SMK
                    if (realHDD) {
                        hdd = new SimpleHDDController();
                        if (hwConf.diskIDE0.doMount.getState())
                            hdd.mount(new HDD(hwConf.diskIDE0.imageFile,
                                    hwConf.diskIDE0.readOnly.getState()));
                    } else {
                        hdd = new HDDControllerIO();
                    }
                    machine.attach(hdd);
                } else
                    machine.setFDD11MModel();
            } else { // Patch the words at 0xa000
                // These writes come before cpu.reset further down, so they are in place when the
                // CPU starts.
                machine.writeWord((short)0xa000, (short)0x005f);
                machine.writeWord((short)0xa002, (short)0xe000);
            }
        } // if(cfgDisk)

        // Cassette
        fakeTape=hwc.fakeTape.getState();
        if (hwc.readTape.useTape.getState())
            machine.setTapeReader(new WaveReader(hwc.readTape.tapeFile));

        // Sound renderer, add to machine
        if (!hwc.noSound.getState()) {
            try {
                // Output is 48 kHz. The last argument is CPU cycles per sample: 3000000/48000 =
                // 62.5, or about 83.3 at 4 MHz.
                sr=new SoundRenderer(
                        so=new StreamOutput(),
                        cpu, (float)(CPUfreq/48000.0));
                sr.setFilterEnable(hwc.filterSound.getState());

                // Any nonzero AY choice creates two AY8910 chips, shared by the machine, the sound
                // renderer and the AZAY bus device.
                if (hwc.AY.getSelected()!=0) {
                    synthA=new AY8910(62.5f); synthB=new AY8910(62.5f);
                    machine.setSynths(synthA, synthB);
                    sr.setSynths(synthA, synthB);
                    machine.attach(new AZAY(synthA, synthB));
                }
                machine.setSoundRenderer(sr);
                machine.setCovoxMode(hwc.Covox.getSelected());
                // Cleared only after renderer setup completes, so any exception above leaves frame
                // pacing on the wall clock.
                isSilent=false;
                // A tape output file that cannot be written is only logged; sound stays enabled.
                if (hwc.writeTape.useTape.getState()) {
                    try {
                        so.setWaveWriter(new WaveWriter(hwc.writeTape.tapeFile));
                    } catch(IOException e1) {
                        Log.error("Can't write to the tape file "+
                                    hwc.writeTape.tapeFile.getCanonicalPath());
                    }
                }
            } catch(NoSoundException e) {
                Log.error("Cannot initialize audio");
                isSilent=true;
            } catch(Exception e) {
                Log.error("Cannot initialize audio: unexpected exception "+
                        e.getMessage());
                isSilent=true;
            }
        } else
            isSilent=true;

        // Both images use the same palette, so the byte frame buffer copies in without conversion.
        IndexColorModel colorModel=Palette.getBK2010ColorModel();
        renderedImage=new BufferedImage(512, 256,
                BufferedImage.TYPE_BYTE_INDEXED,colorModel);
        displayImage=new BufferedImage(1024, 768,
                BufferedImage.TYPE_BYTE_INDEXED,colorModel);
        // The display shows the 1024x768 image when upscaled and the native image otherwise.
        display.setDisplay(drawUpscaled ? displayImage : renderedImage);
        frameBuffer=new byte[512*256];

        // Frame mixing
        if (hwc.mixFrames.getState()) {
            // Mixing needs two separate render targets. Without mixing, frameBuffer, singleBuffer
            // and targetBuffer are all one array.
            mixFrames=true;
            mixBuffers=new byte[2][];
            mixBuffers[0]=new byte[512*256];
            mixBuffers[1]=new byte[512*256];
            targetBuffer=mixBuffers[frameToggle];
        } else {
            singleBuffer=frameBuffer;
            targetBuffer=frameBuffer;
        }
        machine.setRaster(targetBuffer);

        // Video recorder
        if (hwc.doRecordVideo) {
            recorder=new VideoRecorder(hwc.videoName, 512, 256, Palette.getBK2010Palette(), true);
        }

        // Reset runs after every device is attached and before the forced load below overrides PC
        // and SP.
        cpu.reset();

        // Debugger
        if (hwc.debugger.getState()) {
            // Fullscreen and the debugger windows are exclusive, so the request is dropped in
            // fullscreen.
            if (hwc.fullScreen.getState()) {
                BootLog.l("Cannot enable debugger in fullscreen mode!");
                debuggerEnabled=false;
            } else {
                BootLog.l("Enabling debugger mode");
                debuggerEnabled=true;
                debugger=new DebuggerFrame(cpu, machine.timer, debuggerState);
                msp=MemScapePanel.createFramed();
                // The memory view panel is registered as a machine observer, and runEmulator tells
                // it about each new frame.
                machine.addObserver(msp.display);
                msp.paintImmediately(0,0,msp.getWidth(),msp.getHeight());
                display.requestFocus();
            }
        } else debuggerEnabled=false;

        // Force startup at custom address
        String bin=hwc.launchBin;
        if ( bin!=null && !bin.isEmpty() ) {
            BootLog.l("Forcing load of "+bin);
            // forceLoad returns the load address, or -1 on failure; after a failure the registers
            // keep their reset values.
            int loadaddr=FakeTape.forceLoad(machine, bin, cfg11M);
            if ( loadaddr!=-1 ) {
                // Rounded down to an even word address, so 0x1001 becomes 0x1000.
                loadaddr&=0xfffe;
                short resetAddr=(short)(cfg11M ? 0xc000 : 0xa000);
                // Words below the load address, up to 0x200, get the model's reset address. For
                // example, a load at 0x100 fills 0x000 through 0x0fe.
                int fillTo=Math.min(loadaddr, 0x200);
                for ( int addr=0; addr<fillTo; addr+=2 )
                    machine.writeWord(addr, resetAddr);
                // A load inside the low area takes its start address from the word at
                // max(loadaddr, 0x1da) and places SP just above it. For example, loadaddr 0x100
                // reads 0x1da and SP becomes 0x1dc.
                if ( loadaddr<0x200 ) {
                    int sp=Math.max(loadaddr, 0x1da) & 0xfffe;
                    QBusReadDTO dto=new QBusReadDTO();
                    machine.readWord(sp, dto, false); cpu.regs[K1801VM1.PC]=dto.value;
                    cpu.regs[K1801VM1.SP]=(short)(sp+2);
                } else {
                    // Otherwise execution starts at the load address with SP at 0x1fe.
                    cpu.regs[K1801VM1.PC]=(short)loadaddr; cpu.regs[K1801VM1.SP]=0x1fe;
                }
            }
        }
        /* Finish the construction process */
        addHeartbeatListeners(machine.getHeartbeatListeners());
    }

    /**Mix the two last rendered frames into the frame buffer*/
    protected void doMixFrames() {
            // Each output pixel is looked up by the pair of palette indices, buffer 0 in the low
            // byte and buffer 1 in the high byte. For example, 3 and 5 give entry 0x0503.
            byte[] lut=Palette.getBKColorMixLUT();
            byte[] t=frameBuffer, a=mixBuffers[0], b=mixBuffers[1];
            for(int i=0; i<512*256; i++) {
                // Masking turns signed bytes into 0..255, so the table index is never negative.
                int ac=a[i] & 0xff, bc=b[i] & 0xff;
                t[i]=lut[ac | bc<<8];
            }
    }

    /**Run 1 frame*/
    protected void runFrame() {
        // A frame ends when the machine's frame counter changes, so the instruction count follows
        // emulated video timing rather than cyclesPerFrame.
        int oldFrame=machine.getFrameCounter();
        // The two loops differ only in the fake tape address and the model flag passed to
        // fakeTape.
        if ( cfg11M ) {
            while(machine.getFrameCounter()==oldFrame) {
                if (debuggerOn) {
                    // While held, the debugger runs before every instruction and decides whether
                    // to stay held. On resume, keyboard focus goes back to the display.
                    debuggerOn=debugger.invokeDebugger();
                    if (!debuggerOn) display.requestFocus();
                }
                // An instruction executes on every pass. Its boolean result can switch the
                // debugger on only when debuggerEnabled is true.
                debuggerOn |= cpu.exec_insn(!debuggerOn) & debuggerEnabled;
                // PC is masked to unsigned 16 bits before it is compared with the hook address.
                if (fakeTape && (cpu.regs[K1801VM1.PC] & 0xffff)==0xd98c)
                    FakeTape.fakeTape(machine, cpu.regs, true);
                // The raster advances after each instruction so that video output tracks CPU
                // timing.
                machine.updateRaster();
            }
        } else {
            while(machine.getFrameCounter()==oldFrame) {
                if ( debuggerOn ) {
                    debuggerOn=debugger.invokeDebugger();
                    if ( !debuggerOn ) display.requestFocus();
                }
                debuggerOn |= cpu.exec_insn(!debuggerOn) & debuggerEnabled;
                if ( fakeTape && (cpu.regs[K1801VM1.PC] & 0xffff)==0x9c3e )
                    FakeTape.fakeTape(machine, cpu.regs, false);
                machine.updateRaster();
            }
        }
        // Checked once per completed frame, so on 11M this interrupt arrives every 20.48 ms of
        // emulated time while the timer is enabled.
        if (cfg11M && machine.timerEnabled())
            cpu.irq2();
    }

    /**Handle keyboard events; returns false when the emulator should exit*/
    protected boolean processInput() {
        KeyMapper keyMapper=display.getKeyMapper();
        // Pressed keys
        int keyCode=keyMapper.pollKey();
        if ( keyCode>-1 )
            machine.keyboard.punch((byte)keyCode);
        else
            machine.keyboard.setKeyDown(keyMapper.pollKeyHold());
        // Other events
        int eventBits=keyMapper.pollEvents();
        // Disk dialogs are offered only in windowed mode, and only for drives that exist, which
        // means disk configurations.
        if (!display.isFullScreen()) {
            if ((eventBits & KeyMapper.EV_DRIVE_A)!=0 && driveA!=null) {
                Disk dc=hwConf.diskA,
                     ndc=DiskChangeDialog.invoke("Drive A:", dc);
                // An equal result changes nothing. Otherwise the old image is unmounted before the
                // new one is optionally mounted.
                if (!dc.equals(ndc)) { hwConf.diskA=ndc;
                    driveA.unmountImage();
                    if (ndc.doMount.getState())
                        driveA.mountImage(ndc.imageFile, ndc.readOnly.getState());
                }
            }
            if ((eventBits & KeyMapper.EV_DRIVE_B)!=0 && driveB!=null) {
                Disk dc=hwConf.diskB,
                     ndc=DiskChangeDialog.invoke("Drive B:", dc);
                if (!dc.equals(ndc)) { hwConf.diskB=ndc;
                    driveB.unmountImage();
                    if (ndc.doMount.getState())
                        driveB.mountImage(ndc.imageFile, ndc.readOnly.getState());
                }
            }
        }
        // STOP raises IRQ1 only when the machine reports the stop key as enabled.
        if ((eventBits & KeyMapper.EV_STOP) !=0 && machine.stopKeyEnabled())
            cpu.irq1();
        if ((eventBits & KeyMapper.EV_COLOR) !=0)
            machine.cycleVideomodes();
        if ((eventBits & KeyMapper.EV_GRAY) !=0)
            machine.forceGray();
        // The machine is reset before the CPU, so the CPU restarts against the freshly reset
        // machine state.
        if ((eventBits & KeyMapper.EV_RESET) !=0) {
            machine.coldReset();
            cpu.reset();
        }
        if ((eventBits & KeyMapper.EV_SHOT) !=0)
            takeScreenShot(false);
        if ((eventBits & KeyMapper.EV_SHOT_RAW) !=0)
            takeScreenShot(true);
        if ((eventBits & KeyMapper.EV_SHOT_CLIP) !=0)
            takeClipboardScreenShot(false);
        if ((eventBits & KeyMapper.EV_SHOT_RAW_CLIP) !=0)
            takeClipboardScreenShot(true);
        // Trace and break keys are ignored unless the debugger was enabled at construction.
        if (debuggerEnabled) {
            if ((eventBits & KeyMapper.EV_TRACE) !=0)
                cpu.toggleTracing();
            if ((eventBits & KeyMapper.EV_BREAK) !=0)
                debuggerOn=true;
        }

        // Returning here skips the joystick update and ends runEmulator's loop after the current
        // frame.
        if ((eventBits & KeyMapper.EV_EXIT) !=0)
            return false;

        // The joystick state is refreshed on every pass that continues.
        machine.joystick.setState(keyMapper.getJoystickState());
        return true;
    }

    /**
     * Invoked once per rendered frame, in insertion order.
     */
    ArrayList<HeartbeatListener> hbListeners=new ArrayList<HeartbeatListener>();

    /**Add a new heartbeat event listener*/
    public void addHeartbeatListener(HeartbeatListener listener) {
        // Null listeners are ignored.
        if (listener!=null) hbListeners.add(listener);
    }

    /**Add a new set of heartbeat event listeners*/
    public void addHeartbeatListeners(Collection<HeartbeatListener> listeners) {
        // Entries are added as given; a null collection throws NullPointerException.
        hbListeners.addAll(listeners);
    }

    /**Run the machine*/
    public void runEmulator() {
        BootLog.l("Entering emulation loop");
        // The schedule starts now and advances by FRAME_NANOS each frame, which is 50 frames per
        // second.
        long expectedTimeNanos=System.nanoTime();
        boolean running=true;
        while(running && !Thread.interrupted()) {
            runFrame();
            machine.updateRaster();
            // After the finished frame is blended with the previous one, the machine switches to
            // the other buffer, so the next frame overwrites the older one.
            if (mixFrames) {
                doMixFrames();
                frameToggle^=1;
                targetBuffer=mixBuffers[frameToggle];
                machine.setRaster(targetBuffer);
            }
            // Both images are refreshed each frame. The scaled one is used for display when
            // upscaled and always for scaled screenshots.
            renderedImage.getRaster().setDataElements(0, 0, 512, 256, frameBuffer);
            Graphics2D g2=displayImage.createGraphics();
            g2.drawImage(renderedImage, 0, 0, 1024, 768, null);
            g2.dispose();
            display.repaint();
            for (HeartbeatListener hbListener : hbListeners) {
                hbListener.invoke();
            }
            if (msp!=null) msp.display.newFrame();
            if (recorder!=null) recorder.encodeFrame(frameBuffer);
            expectedTimeNanos+=FRAME_NANOS;
            // With sound active, no slack check or sleep happens here, and timing is left to
            // sr.push.
            if (!isSilent) {
                sr.push();
            } else {
                long currentTimeNanos=System.nanoTime();
                long slack=expectedTimeNanos - currentTimeNanos;
                // For example, running 150 ms late gives a slack of -150000000. That is below -100
                // ms, so the schedule moves forward 150 ms and the backlog is dropped.
                if (slack<-MAX_SLACK_NANOS) {
                    expectedTimeNanos-=slack;
                    Log.l("Stalled for %d us\n", (int)(-slack/1000));
                } else if (slack>FRAME_NANOS) {
                    // Sleeps only when more than one frame ahead; for example, a slack of 35 ms
                    // sleeps 35 ms. An interrupt leaves the loop without processing input.
                    try { Thread.sleep(slack/1_000_000);
                    } catch(InterruptedException e) { break; }
                }
            }
            running=processInput();
        }
        // The machine's frame counter is reported as the total.
        Log.l("\nRendered %d frames\n", machine.getFrameCounter());
        if (recorder!=null) {
            try {
                // A failure while closing the recording is ignored.
                recorder.close();
            } catch(IOException e) {}
            Log.l("Finished recording video");
        }
    }

    /**
     * unscaled selects the 512x256 image; otherwise the 1024x768 one is saved.
     */
    void takeScreenShot(boolean unscaled) {
        Log.l("Saving screenshot ...");
        ScreenshotSaver.save(unscaled ? renderedImage : displayImage);
    }

    void takeClipboardScreenShot(boolean unscaled) {
        Log.l("Saving screenshot to clipboard");
        ScreenshotSaver.saveToClipBoard(unscaled ? renderedImage : displayImage);
    }

    public static void main(String[] args) throws IOException {
        // The version string appears in the first boot log line.
        BootLog.l("BK2010 emulator version " + Version.get() + "\n");

        final ZonedDateTime now = ZonedDateTime.now();
        final String rfDateTime = DateTimeFormatter.RFC_1123_DATE_TIME.format(now);
        BootLog.l("Current date/time is " + rfDateTime);

        // Try to invoke the system default Look-and-Feel
        final String systemLaF = UIManager.getSystemLookAndFeelClassName();
        try {
            UIManager.setLookAndFeel(systemLaF);
            BootLog.l("Using the %s LaF as the system default.\n", systemLaF);
        } catch (Exception e) {
            Log.warning("Found the %s LaF as the system default, but could not use it because of: %s\n", systemLaF, e.getMessage());
        }

        // Read persisted configuration
        final MachineConfiguration hwConf=new MachineConfiguration();
        // Saved settings load first, so command line options and the launcher dialog start from
        // them.
        hwConf.readFromFile();

        // Parse command line
        if (!hwConf.parseCommandLine(args)) {
            // Let the user configure the machine in the launcher
            LauncherHWConfigurationDialog.invoke(hwConf);
        }

        // Should we even start up?
        if (!hwConf.doLaunch)
            System.exit(0);

        // Set up input
        String machineName=hwConf.machine.getSelectedName();
        // From here on, hwConf holds the final choices, since the launcher dialog may have edited
        // it.
        BootLog.l("Starting up as "+machineName);
        final JoystickMapper joyMapper=new JoystickMapper();
        final KeyMapper keyMapper=new KeyMapper(joyMapper);
        final Mouse mouse=new Mouse();

        // Determine window size
        int windowSizeIndex=hwConf.windowSize.getSelected();
        // The selected index also decides the default upscaling below.
        int[] windowSize=WindowSizes.sizes[windowSizeIndex];

        // Set mono color
        BaseBK001x.setMonochromeColor(MonoColor.values[hwConf.monoColor.getSelected()]);

        BK2010Display bkDisplay=null;

        // Try exclusive/fullscreen mode
        if (hwConf.fullScreen.getState()) {
            // If exclusive mode cannot be entered, bkDisplay stays null and the windowed fallback
            // is used.
            try {
                BK2010ExclusiveDisplay exDisplay;
                bkDisplay=exDisplay=new BK2010ExclusiveDisplay(keyMapper, mouse, machineName);
                BootLog.l("Entered the fullscreen mode on "+exDisplay.getDeviceName());
            } catch(NoExclusiveModeException e) {
                BootLog.l("Unable to enter fullscreen mode");
            }
        }

        // Fall back to windowed mode
        if (bkDisplay==null) {
            // Log note
            BootLog.l("Creating a %dx%d main window", windowSize[0], windowSize[1]);
            // Launch
            bkDisplay=new BK2010WindowedDisplay(keyMapper, mouse, windowSize[0], windowSize[1], machineName);
        }

        // The HUD is hidden when hwConf.noHUD is set.
        if (hwConf.noHUD)
            bkDisplay.hideHUD();

        // Determine desired interpolation mode
        boolean interpolated=false, upscaled;
        // Upscaling defaults on for size indices above 1. Interpolation choice 0 turns both off, 1
        // turns on smoothing without upscaling, and 2 or any other value turns on smoothing and
        // keeps this default.
        upscaled=windowSizeIndex>1;
        switch(hwConf.interpolation.getSelected()) {
            case 0: interpolated=upscaled=false; break;
            case 1: interpolated=true; upscaled=false; break;
            case 2: interpolated=true; break;
            default:
                interpolated=true;
        }

        // Apply interpolation mode
        BootLog.l("Pixel interpolation "+(interpolated ? "enabled" : "disabled"));
        if (upscaled)
            BootLog.l(" ... in pixel edge mode");
        bkDisplay.setInterpolate(interpolated);

        // Start running
        Emulator emu=new Emulator(hwConf, bkDisplay, upscaled);

        // A trigger address of 0 starts tracing at once; any other value is handed to the CPU as a
        // trace trigger.
        if (hwConf.doTrace) {
            short triggerAddress=hwConf.traceTrigger;
            if ( triggerAddress==0 ) {
                emu.cpu.enableTracing(true);
            } else {
                emu.cpu.setTraceTrigger(triggerAddress);
            }
        }

        emu.runEmulator();

        // An explicit exit is needed because open Swing windows would otherwise keep the JVM
        // running.
        System.exit(0);
    }
}
