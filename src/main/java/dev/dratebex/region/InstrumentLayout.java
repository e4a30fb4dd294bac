/*
 * Places a panel given in angular heading, pitch and size as a rectangle in front of the eye,
 * rotated with the aircraft. adjust clamps user offsets, frame builds the Frame, and the Frame
 * maps panel coordinates and tests rays.
 */
package dev.dratebex.region;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class InstrumentLayout {
    public record Panel(double heading, double pitch, double width, double height) {}
    /**
     * right and up come out of frame as orthonormal, which hit relies on. Here u and v run 0-1
     * from the top-left, so (0.5, 0.5) is center.
     */
    public record Frame(Vector3d center, Vector3d right, Vector3d up, double width, double height) {
        public Vector3d point(double u, double v) {
            return new Vector3d(center).fma((u - 0.5) * width, right).fma((0.5 - v) * height, up);
        }
        public boolean hit(Vector3d eye, Vector3d ray) {
            Vector3d normal=new Vector3d(right).cross(up); double d=ray.dot(normal);
            if(Math.abs(d)<1.0E-9)return false; double t=new Vector3d(center).sub(eye).dot(normal)/d;
            if(t<=0)return false; Vector3d hit=new Vector3d(ray).mul(t).add(eye).sub(center);
            return Math.abs(hit.dot(right))<=width*.5&&Math.abs(hit.dot(up))<=height*.5;
        }
    }
    /**
     * Scale is a percentage clamped to 40-200, so width 30 at scale 250 becomes 60.
     */
    public static Panel adjust(Panel p,int yaw,int pitch,int scale){return new Panel(p.heading+Math.clamp(yaw,-75,75),Math.clamp(p.pitch+Math.clamp(pitch,-60,60),-80,80),Math.clamp(p.width*Math.clamp(scale,40,200)/100.0,4,80),Math.clamp(p.height*Math.clamp(scale,40,200)/100.0,4,70));}
    public static Frame frame(Panel p,double distance,Quaterniond aircraft,Vector3d eye,double rebase){
        double a=Math.toRadians(p.heading+rebase),h=Math.toRadians(p.pitch);
        Vector3d center=aircraft.transform(new Vector3d(Math.sin(a)*Math.cos(h),Math.sin(h),-Math.cos(a)*Math.cos(h)).mul(distance)).add(eye);
        Vector3d right=aircraft.transform(new Vector3d(Math.cos(a),0,Math.sin(a)));
        Vector3d up=aircraft.transform(new Vector3d(-Math.sin(a)*Math.sin(h),Math.cos(h),Math.cos(a)*Math.sin(h)));
        return new Frame(center,right,up,2*distance*Math.tan(Math.toRadians(p.width)/2),2*distance*Math.tan(Math.toRadians(p.height)/2));
    }
}
