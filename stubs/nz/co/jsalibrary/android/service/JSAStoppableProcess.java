// Stand-in for the jsalibrary's JSAStoppableProcess (the jsalibrary is not served).
package nz.co.jsalibrary.android.service;

public interface JSAStoppableProcess {
}
