// Stand-in for the DigitalPersona U.are.U SDK (not the real SDK): the matching engine's API;
// UareUGlobal.GetEngine gives the stand-in implementation.
package com.digitalpersona.uareu;

public interface Engine {
    class Candidate { public int fmd_index; public int view_index; }
    class PreEnrollmentFmd { public Fmd fmd; public int view_index; }

    /** Gives the engine one sample per call during enrollment; null ends the enrollment. */
    interface EnrollmentCallback { PreEnrollmentFmd GetFmd(Fmd.Format format); }

    Fmd CreateFmd(Fid fid, Fmd.Format format) throws UareUException;
    Fmd CreateEnrollmentFmd(Fmd.Format format, EnrollmentCallback cb) throws UareUException;
    /** Dissimilarity: 0 for identical features, up to Integer.MAX_VALUE. */
    int Compare(Fmd a, int viewA, Fmd b, int viewB) throws UareUException;
    Candidate[] Identify(Fmd probe, int view, Fmd[] candidates, int threshold, int candidateCount) throws UareUException;
}
