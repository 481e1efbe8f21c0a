/*
 * Holds a route as an ordered list of RoutePoint vertices and provides the geometry used on it:
 * parsing a coordinate string, measuring lengths, finding nearest points and distances, placing
 * evenly spaced marks, interpolating positions, and checking winding and concavity. Points usually
 * enter through addPoint, which drops a point equal to the last one and adds each new turn angle
 * to deltaAngle; parseRoute and copy both go through it. The level-update methods walk the points
 * and the turn instructions or stops in order, assigning levels to the shared RoutePoint objects
 * in place. mapName picks how estimateLength measures and is copied onto marks from getRouteMarks.
 */
package com.ixvatro.efa.basic;

import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.util.Log;

import com.ixvatro.efa.util.MathHelper;
import com.ixvatro.efa.util.TwoReturnValues;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Route implements Serializable {
   
    
    /**
     * Public, static and not final, so any code can reassign it; it holds the same string that
     * estimateLength uses as its transform target.
     */
    static public String DEFAULT_MAP_TYPE = "WGS84[DD.ddddd]";
    private final int color = 0x444444;

    private List<RoutePoint> points;
    /**
     * Running sum of the turn angles between consecutive segments; only addPoint updates it, so
     * addPoints and setPoints leave it unchanged.
     */
    private double deltaAngle;

    /**
     * The value "MRCV" makes estimateLength convert to WGS84 and measure in meters; any other
     * value gives planar lengths in map units.
     */
    private String mapName = "";


    /**
     * Truncates the Euclidean distance to an int, so (0,0) to (3,4) gives 5 and (0,0) to (1,1)
     * gives 1, not 1.41. Callers that compare it with small thresholds are really testing the
     * truncated value.
     */
    static public int distanceTo(float x1, float y1, float x2, float y2)
    {
        double dx = x1 - x2;
        double dy = y1 - y2;

        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Starts with an empty mapName, so estimateLength uses the planar branch.
     */
    public Route(){
        this.points = new ArrayList<RoutePoint>();
        this.deltaAngle = 0.0;
        this.mapName = "";
    }

    public Route(String mapName){
        this.points = new ArrayList<RoutePoint>();
        this.deltaAngle = 0.0;
        this.mapName = mapName;
    }

    /**
     * Tokens are split on single spaces, and each token on commas, of which only the first two
     * fields are read. With skippedNthPoint 2, "1,2 3,4 5,6 7,8" reads tokens 0 and 2 and adds
     * (1,2) and (5,6). A null string returns at once, with no log line.
     */
    public static void parseRoute(Route route, String effectiveRoute, int skippedNthPoint)
    {
        long startTime = System.currentTimeMillis();

        if(effectiveRoute == null ) return;

        String stringA[] = effectiveRoute.trim().split( " " );
        Pattern p = Pattern.compile( "," );



        int i = 0;

        // A step of 0 would never advance i, so it is treated as 1, reading every token.
        if( skippedNthPoint == 0 ) skippedNthPoint = 1;

        for (; i < stringA.length; i = i + skippedNthPoint) {
            if( i >= stringA.length ) break;

            String x = "";
            String y = "";

            String temp[] = p.split( stringA[ i ] );

            // Tokens with fewer than two fields, such as empty tokens from repeated spaces, are
            // skipped without a log entry.
            if( temp.length < 2 ){
                continue;
            }

            try {
                x = temp[0];
                y = temp[1];

                float floatX = Float.parseFloat( x );
                float floatY = Float.parseFloat( y );

                // Points with either coordinate equal to -1, or with both equal to 0, are dropped.
                // Equal consecutive points are later collapsed by addPoint.
                if( floatX == -1 || floatY == -1 || (floatX == 0 && floatY == 0)) continue;

                route.addPoint(floatX, floatY);

            } catch( Exception e ){
                Log.e( "Route", "Route path's coordinate pair not wellformed: " + stringA[ i ] );
            }
        }
        long endTime = System.currentTimeMillis();
        Log.i( "Route", "Route with " + route.getNumRoutePoints() + " coordinates parsed in " + (endTime - startTime) + "ms. skippedNthPoint: " + skippedNthPoint );

    }

    /**
     * turnInstructions must not be null, because the level update loops over it directly.
     */
    public static void parseRoute(Route route, String effectiveRoute, int skippedNthPoint, ArrayList<TurnInstruction> turnInstructions)
    {
        parseRoute(route, effectiveRoute, skippedNthPoint);

        updateRouteLevelsUsingTurnInstructions(route, turnInstructions);
    }

    /**
     * Each instruction scans forward from the last matched index. Points it passes get the current
     * level, and the first point whose truncated distance is 0 (less than one unit away) gets the
     * instruction's level and becomes the new start. Because the next scan starts at that same
     * index, the matched point is reassigned by the next instruction unless it matches again. If
     * an instruction matches nothing, every remaining point gets the current level and the start
     * stays put.
     */
    public static void updateRouteLevelsUsingTurnInstructions(Route route, ArrayList<TurnInstruction> turnInstructions){
        int lastRouteIndex = 0;
        int currentLevel = (route != null && route.getPoints() != null && route.getPoints().size() > 0 ? route.getPoint(0).level : 0);

        for (TurnInstruction ti : turnInstructions) {

            for(int k = lastRouteIndex; k < route.getNumRoutePoints(); k++){
                RoutePoint subRoutePoint = route.getPoint(k);

                float tempDistance = Route.distanceTo(ti.getX(), ti.getY(), (float) subRoutePoint.getX(), (float) subRoutePoint.getY());

                // distanceTo returns an int, so this holds only when the truncated distance is 0.
                if(tempDistance < 0.1) {

                    currentLevel = ti.getLevel();
                    subRoutePoint.level = (short)currentLevel;

                    lastRouteIndex = k;
                    break;
                } else {
                    subRoutePoint.level = (short)currentLevel;
                }
            }
        }
    }

    /**
     * Works like the turn-instruction version but matches a stop within a truncated distance of 15
     * units. On a match it also sets the preceding point to the stop's level. The starting level
     * comes from the first stop, and passedStops must not be null because the loop iterates it.
     */
    public static void updateRouteLevelsUsingPassedStops(Route route, ArrayList<Odv> passedStops){
        int lastRouteIndex = 0;
        int currentLevel = (passedStops != null && passedStops.size() > 0 ? passedStops.get(0).getLevel() : 0);

        float routeToStopProximityThreshold = 15;

        for (Odv passedStop : passedStops) {

            for(int k = lastRouteIndex; k < route.getNumRoutePoints(); k++){
                RoutePoint subRoutePoint = route.getPoint(k);

                float tempDistance = Route.distanceTo((float) passedStop.getCoordX(), (float) passedStop.getCoordY(), (float) subRoutePoint.getX(), (float) subRoutePoint.getY());
                if(tempDistance < routeToStopProximityThreshold) {

                    currentLevel = passedStop.getLevel();
                    subRoutePoint.level = (short)currentLevel;

                    if(k !=0){
                        //preceding point on route
                        RoutePoint pprPoint = route.getPoint(k - 1);
                        pprPoint.level = (short)currentLevel;
                    }

                    lastRouteIndex = k;
                    break;
                } else {
                    subRoutePoint.level = (short)currentLevel;
                }
            }
        }
    }

    public void addPoint( double x, double y )
    {
        addPoint( new RoutePoint(x, y) );
    }

    public void addPoint(double x, double y, short level )
    {
        addPoint( new RoutePoint(x, y, level) );
    }

    /**
     * A point with the same x and y as the last one is ignored. From the third point on, the angle
     * between the last two segments is added to deltaAngle. For (0,0), (1,0), (1,0), (1,1), the
     * repeat is dropped and one angle, between (1,0) and (0,1), is added.
     */
    public void addPoint(RoutePoint e) {

        if(this.points.size() > 0) {
            RoutePoint lastRoutePoint = this.points.get(this.points.size() - 1);

            if (lastRoutePoint.getX() != e.getX() || lastRoutePoint.getY() != e.getY()) {
                this.points.add(e);
                if (this.points.size() > 2) {

                    RoutePoint lastLastRoutePoint = this.points.get(this.points.size() - 3);
                    lastRoutePoint = this.points.get(this.points.size() - 2);
                    RoutePoint currentRoutePoint = this.points.get(this.points.size() - 1);

                    double deltaAngle = MathHelper.getAngleBetweenVectors(lastRoutePoint.getX() - lastLastRoutePoint.getX(),
                            lastRoutePoint.getY() - lastLastRoutePoint.getY(),
                            currentRoutePoint.getX() - lastRoutePoint.getX(), currentRoutePoint.getY() - lastRoutePoint.getY());
                    this.deltaAngle += deltaAngle;
                }
            }
        }  else {
            this.points.add(e);
        }
    }

    /**
     * Appends as is, with no duplicate check and no deltaAngle update.
     */
    public void addPoints(List<RoutePoint> routePoints) {
        this.points.addAll(routePoints);
    }

    /**
     * Each point is copied and re-added through addPoint, so deltaAngle is rebuilt and adjacent
     * duplicates collapse. The new route uses the no-argument constructor, so its mapName is
     * empty.
     */
    public Route copy() {
        Route tempRoute = new Route();

        for (RoutePoint routePoint : points) {
            tempRoute.addPoint(routePoint.copy());
        }

        return tempRoute;
    }


    /**
     * With fewer than two points the loops do not run and the result is 0.
     */
    public double estimateLength(){

        double estimatedTotalLength = 0.0;
        if(this.mapName.equals("MRCV")){
            // Every vertex is converted to WGS84 and passed to Location.distanceTo, with latitude
            // taken from the converted y and longitude from the converted x, so the sum is in
            // meters.
            CoordinateTransformer ct = new CoordinateTransformer("MRCV", "WGS84[DD.ddddd]");

            // These Coordinate and Location objects are reused and overwritten on every pass;
            // interior vertices are converted twice, once as target and once as source.
            Coordinate oldSourceCoordinate = new Coordinate(-1, -1);
            Coordinate oldTargetCoordinate = new Coordinate(-1, -1);

            Location oldSourceCoordLocation = new Location("");
            Location oldTargetCoordLocation = new Location("");

            for (int i = 0; i < this.points.size() - 1; i++) {
                oldSourceCoordinate.setX(this.points.get(i).getX());
                oldSourceCoordinate.setY(this.points.get(i).getY());

                Coordinate newSourceCoordinate = ct.transformCoordinate(oldSourceCoordinate);


                oldTargetCoordinate.setX(this.points.get(i + 1).getX());
                oldTargetCoordinate.setY(this.points.get(i + 1).getY());

                Coordinate newTargetCoordinate = ct.transformCoordinate(oldTargetCoordinate);

                oldSourceCoordLocation.setLatitude(newSourceCoordinate.getY());
                oldSourceCoordLocation.setLongitude(newSourceCoordinate.getX());

                oldTargetCoordLocation.setLatitude(newTargetCoordinate.getY());
                oldTargetCoordLocation.setLongitude(newTargetCoordinate.getX());

                float distanceInMeters = oldSourceCoordLocation.distanceTo(oldTargetCoordLocation);

                estimatedTotalLength += distanceInMeters;
            }
        } else {
            // Sums straight segment lengths in the route's own coordinate units.
            for (int i = 0; i < this.points.size() - 1; i++) {
                RoutePoint sourceRoutePoint = this.points.get(i);
                RoutePoint targetRoutePoint = this.points.get(i + 1);

                estimatedTotalLength += Math.hypot(sourceRoutePoint.getX() - targetRoutePoint.getX(), sourceRoutePoint.getY() - targetRoutePoint.getY());
            }
        }

        return estimatedTotalLength;
    }


    /**
     * Connects the source stop to its closest upcoming route point and the target stop to its
     * closest passed point; if either lookup returns null, the result is 0.
     */
    public double estimateLengthBetween(Odv sourceStop, Odv targetStop) {
        double lengthBetweenstops = 0;

        RoutePoint sourceConnectedRoutePoint = MathHelper.getClosestUpcomingPointOnRoute(sourceStop, this);

        RoutePoint targetConnectedRoutePoint = MathHelper.getClosestPassedPointOnRoute(targetStop, this);

        if (sourceConnectedRoutePoint != null && targetConnectedRoutePoint != null ) {

            int sourceConnectedRoutePointIndex = this.indexOf(sourceConnectedRoutePoint);
            int targetConnectedRoutePointIndex = this.indexOf(targetConnectedRoutePoint);

            // If the source connects after the target along the route, the route is not followed
            // and the direct stop-to-stop distance is used instead.
            if(sourceConnectedRoutePointIndex > targetConnectedRoutePointIndex) {
                lengthBetweenstops += (sourceStop).distanceTo(targetStop);
            } else {
                // Otherwise the result is the two stop-to-route links plus the polyline from the
                // source index to the target index.
                Odv tempNewOdv = new Odv(sourceConnectedRoutePoint.getX(), sourceConnectedRoutePoint.getY());
                lengthBetweenstops += sourceStop.distanceTo(tempNewOdv);

                tempNewOdv = new Odv(targetConnectedRoutePoint.getX(), targetConnectedRoutePoint.getY());
                lengthBetweenstops += targetStop.distanceTo(tempNewOdv);

                if(targetConnectedRoutePointIndex - sourceConnectedRoutePointIndex != 0) {
                    int currentIndex = sourceConnectedRoutePointIndex;
                    while (currentIndex < targetConnectedRoutePointIndex) {
                        Odv tempOdv = new Odv(this.getPoint(currentIndex).getX(), this.getPoint(currentIndex).getY());
                        currentIndex++;
                        Odv tempOdv1 = new Odv(this.getPoint(currentIndex).getX(), this.getPoint(currentIndex).getY());
                        lengthBetweenstops += tempOdv.distanceTo(tempOdv1);
                    }
                }
            }
        }
        return lengthBetweenstops;
    }

    /**
     * Sums the link from the stop to its closest upcoming route point and the segments from there
     * up to indexEnd, using distanceToDecimal. An out-of-range indexEnd gives 0. If the connected
     * point already lies beyond indexEnd, only the link is counted.
     */
    public double estimateLengthToIndex(Odv sourceStop, int indexEnd){
        double lengthToIndex = 0;

        if(indexEnd >= this.getNumRoutePoints()) return lengthToIndex;


        RoutePoint sourceConnectedRoutePoint = MathHelper.getClosestUpcomingPointOnRoute(sourceStop, this);

        Odv tempNewOdv = new Odv(sourceConnectedRoutePoint.getX(), sourceConnectedRoutePoint.getY());

        lengthToIndex += sourceStop.distanceToDecimal(tempNewOdv);

        int currentIndex = this.getPoints().indexOf(sourceConnectedRoutePoint);
        while(currentIndex < indexEnd ){
            Odv tempOdv = new Odv(this.getPoint(currentIndex).getX(), this.getPoint(currentIndex).getY());
            currentIndex++;
            Odv tempOdv1 = new Odv(this.getPoint(currentIndex).getX(), this.getPoint(currentIndex).getY());
            lengthToIndex += tempOdv.distanceToDecimal(tempOdv1);
        }
        return lengthToIndex;
    }

    /**
     * The extremes are truncated to int. Top takes the largest y and bottom the smallest, matching
     * a y-up map rather than screen coordinates.
     */
    public Rect getBoundingBox(){
        double startX = Double.MAX_VALUE;
        double endX = -Double.MAX_VALUE;
        double endY = -Double.MAX_VALUE;
        double startY = Double.MAX_VALUE;
        for (RoutePoint tempRoutePoint : this.getPoints()) {
            startX = Math.min(startX, tempRoutePoint.getX());
            endX = Math.max(endX, tempRoutePoint.getX());

            startY = Math.min(startY, tempRoutePoint.getY());
            endY = Math.max(endY, tempRoutePoint.getY());
        }

        return new Rect((int)startX, (int)endY, (int)endX, (int)startY);
    }

    /**
     * A linear scan using truncated int distances with a strict comparison, so among points in the
     * same whole-unit distance the earliest wins. An empty route gives null.
     */
    public RoutePoint getClosestPointTo(float x, float y) {
        float minDistance = Float.MAX_VALUE;
        RoutePoint closestRoutePoint = null;
        for(int i = 0; i < this.getNumRoutePoints(); i++){
            RoutePoint currentPoint = this.getPoint(i);

            float currentDistance = Route.distanceTo(x, y, (float) currentPoint.getX(), (float) currentPoint.getY());
            if(currentDistance < minDistance) {
                minDistance = currentDistance;
                closestRoutePoint = currentPoint;
            }
        }
        return closestRoutePoint;
    }

    /**
     * Gives the shortest distance from the point to any segment. With fewer than two points the
     * result stays Double.MAX_VALUE.
     */
    public double getDistanceTo(double srcX, double srcY)
    {
        double minDist = Double.MAX_VALUE;

        for (int i = 0; i < getNumRoutePoints() - 1; ++i)
        {
            RoutePoint srcPoint = points.get(i);
            RoutePoint dstPoint = points.get(i + 1);

            PointF ray = new PointF( (float) (srcX - srcPoint.x) , (float) (srcY - srcPoint.y));
            PointF edge = new PointF( (float) (dstPoint.x - srcPoint.x) , (float) (dstPoint.y - srcPoint.y));

            double edgeLength = srcPoint.distanceTo(dstPoint.x, dstPoint.y);

            // Zero-length segments are skipped; the check also prevents dividing by zero when
            // normalizing.
            if (edgeLength != 0)
            {
                edge.x /= edgeLength;
                edge.y /= edgeLength;

                // projection of the point onto the segment direction
                float proj = ray.x * edge.x + ray.y * edge.y;

                // For segment (0,0)-(10,0) and query (4,3), proj is 4, which lies inside [0,10],
                // so the foot is (4,0). For query (-2,0), proj is -2 and the start point is
                // measured instead.
                if (proj < 0) {
                    minDist = Math.min(minDist, srcPoint.distanceTo(srcX, srcY) );
                }
                else if (proj > edgeLength) {
                    minDist = Math.min(minDist, dstPoint.distanceTo(srcX, srcY) );
                }
                else
                {
                    edge.x *= proj;
                    edge.y *= proj;

                    RoutePoint n = new RoutePoint( srcPoint.x + edge.x, srcPoint.y + edge.y );

                    minDist = Math.min(minDist, n.distanceTo(srcX, srcY) );
                }
            }
        }

        return minDist;
    }


    /**
     * Uses vertex distances only, not segments, so a point near the middle of a long segment can
     * report a large value. An empty route gives Double.MAX_VALUE.
     */
    public double getEstimatedDistanceTo(double x, double y){
        double minimumDelta = Double.MAX_VALUE;

        for (RoutePoint tempRoutePoint : this.getPoints()) {
            double tempDeltaX = Math.abs(tempRoutePoint.getX() - x);
            double tempDeltaY = Math.abs(tempRoutePoint.getY() - y);

            double currentDistance = Math.sqrt(tempDeltaX*tempDeltaX + tempDeltaY*tempDeltaY);

            if(currentDistance < minimumDelta) minimumDelta = currentDistance;
        }

        return minimumDelta;
    }

    public int getNumRoutePoints() {
        return this.points.size();
    }

    public RoutePoint getPoint( int i )
    {
        return points.get( i );
    }

    /**
     * Returns the live list; changes to it or to its points change this route.
     */
    public List<RoutePoint> getPoints() {
        return this.points;
    }

    public float getRouteLength() {

        float routeLength = 0;

        for(int i = 0; i < this.points.size() - 1; i++){
            RoutePoint tempPoint = this.points.get(i);
            RoutePoint tempPoint2 = this.points.get(i + 1);
            routeLength += tempPoint.distanceTo(tempPoint2.getX(), tempPoint2.getY());
        }


        return routeLength;
    }

    /**
     * Marks are spaced by the along-route length measured by estimateLengthToIndex from the last
     * mark, which starts at the first point but is not returned. The route must be longer than the
     * spacing, and a spacing of 0 returns an empty list. At most one mark is placed per vertex.
     */
    public ArrayList<Odv> getRouteMarks(double spaceBetweenMarks) {

        ArrayList<Odv> markList = new ArrayList<Odv>();

        if(this.getRouteLength() > spaceBetweenMarks && spaceBetweenMarks != 0) {

            double x = this.getPoint(0).getX();
            double y = this.getPoint(0).getY();

            Odv lastAddedOdv = new Odv(x,y);
            lastAddedOdv.setMapName(this.mapName);

            for (int i = 0; i < this.getPoints().size(); i++) {

                if(i != 0){
                    RoutePoint currentRoutePoint = this.getPoint(i);
                    RoutePoint lastMarkableRoutePoint = this.getPoint(i - 1);

                    double estimatedLengthToIndex = this.estimateLengthToIndex(lastAddedOdv, i);

                    if(estimatedLengthToIndex >= spaceBetweenMarks) {

                        double tempDeltaX = currentRoutePoint.getX() - lastMarkableRoutePoint.getX();
                        double tempDeltaY = currentRoutePoint.getY() - lastMarkableRoutePoint.getY();
                        double distanceBetweenPoints = lastMarkableRoutePoint.distanceTo(currentRoutePoint.getX(), currentRoutePoint.getY());

                        if(distanceBetweenPoints != 0) {
                            double relativeX = tempDeltaX / distanceBetweenPoints;
                            double relativeY = tempDeltaY / distanceBetweenPoints;

                            // The overshoot past the spacing is stepped back from vertex i. For a
                            // segment of 10, a measured length of 12 and a spacing of 5, the
                            // overshoot is 7, so the mark lies 3 from vertex i-1.
                            double pointOnSegmentWithDistanceToEndPoint = (distanceBetweenPoints) - (estimatedLengthToIndex - spaceBetweenMarks);

                            double newX = lastMarkableRoutePoint.getX() + (relativeX * pointOnSegmentWithDistanceToEndPoint);
                            double newY = lastMarkableRoutePoint.getY() + (relativeY * pointOnSegmentWithDistanceToEndPoint);


                            lastAddedOdv = new Odv(newX, newY);
                            lastAddedOdv.setMapName(this.mapName);

                            markList.add(lastAddedOdv);
                        }
                    }
                }
            }
        }

        return markList;
    }

    /**
     * Start and end are matched by reference (==), not equals. The first pass sums the section
     * length, the second walks forward from start to the fraction of it. For a section of 20 and a
     * fraction of 0.25, the target is 5; with segments 3 and 4, the point lies 2 along the second.
     * It returns null if the target is never passed, e.g. when start is not found.
     */
    public TwoReturnValues<Odv, Float> getRoutePointBetween(RoutePoint startRoutePoint, RoutePoint endRoutePoint, float fractionRelative){

        TwoReturnValues<Odv, Float> newLocation = null;
        boolean startReached = false;
        double distance = 0;

        // length of the route section from start point up to end point
        for(int i = 0; i < this.getNumRoutePoints(); i++){
            RoutePoint routePoint = this.getPoint(i);

            if (startReached){
                distance += this.getPoint(i - 1).distanceTo(routePoint.getX(), routePoint.getY());
            }

            // The end check comes after the add, so the segment into the end point is counted. If
            // end comes before start, the loop stops with distance 0.
            if(endRoutePoint == routePoint){
                break;
            }

            if(startRoutePoint == routePoint){
                startReached = true;

            }
        }

        distance *= fractionRelative;

        startReached = false;
        double currentDistance = 0;

        // This pass does not stop at endRoutePoint, so a fraction above 1 can interpolate past the
        // end.
        for(int i = 0; i < this.getNumRoutePoints(); i++){
            RoutePoint routePoint = this.getPoint(i);

            if (startReached){
                double distanceBetweenPoints = this.getPoint(i - 1).distanceTo(routePoint.getX(), routePoint.getY());

                if(currentDistance + distanceBetweenPoints > distance) {

                    double weightedDistance = distance - currentDistance;
                    double tempDeltaX = routePoint.getX() - this.getPoint(i - 1).getX();
                    double tempDeltaY = routePoint.getY() - this.getPoint(i - 1).getY();

                    double relativeX = tempDeltaX / distanceBetweenPoints;
                    double relativeY = tempDeltaY / distanceBetweenPoints;

                    double realDeltaX = relativeX * weightedDistance;
                    double realDeltaY = relativeY * weightedDistance;

                    double newX = this.getPoint(i - 1).getX() + realDeltaX;
                    double newY = this.getPoint(i - 1).getY() + realDeltaY;


                    double vectorX = realDeltaX;
                    double vectorY = realDeltaY;

                    // The heading of the step from vertex i-1, measured against (0,-1) and
                    // converted from radians to degrees.
                    float directionAngleToNorth = (float) (MathHelper.getAngleBetweenVectors(vectorX, vectorY, 0, -1)  * 180.0d / Math.PI);

                    newLocation = new TwoReturnValues<Odv, Float>();
                    newLocation.firstValue = new Odv(newX, newY);
                    newLocation.secondValue = directionAngleToNorth;
                    break;
                }

                currentDistance += this.getPoint(i - 1).distanceTo(routePoint.getX(), routePoint.getY());
            }

            if(startRoutePoint == routePoint){
                startReached = true;
            }
        }

        return newLocation;
    }


    public int indexOf(RoutePoint sourceConnectedRoutePoint) {
        return this.points.indexOf(sourceConnectedRoutePoint);
    }

    public boolean isClockwiseWinding() {
        double sum = 0.0;
        for (int i = 0; i < getNumRoutePoints(); i++) {
            double x = this.getPoint(i).getX();
            RoutePoint next = this.getPoint((i + 1) % getNumRoutePoints());

            // Adds shoelace terms for every edge, including the closing edge from the last point
            // back to the first; a positive half-sum is reported as clockwise. Fewer than three
            // points gives false.
            sum += (x * next.getY() - next.getX() * this.getPoint(i).getY());
        }
        return sum / 2.0 > 0.0;
    }

    /**
     * Reports true once the sign of the turn angle flips between consecutive vertex pairs. A zero
     * angle is stored as lastDeltaAngle, so the signs on either side of a straight run are not
     * compared. The closing edges from the last point back to the first are not checked.
     */
    public boolean isConcavePolygon() {

        double currentDeltaAngle, lastDeltaAngle = 0;
        for(int i = 1; i < this.getPoints().size() - 1; i++){
            RoutePoint currentPoint = this.getPoints().get(i - 1);
            RoutePoint nextPoint = this.getPoints().get(i);
            RoutePoint nextNextPoint = this.getPoints().get(i + 1);

            currentDeltaAngle = MathHelper.getAngleBetweenVectors(nextPoint.getX() - currentPoint.getX(), nextPoint.getY() - currentPoint.getY(),
                    nextNextPoint.getX() - nextPoint.getX(), nextNextPoint.getY() - nextPoint.getY());

            if((currentDeltaAngle < 0 && lastDeltaAngle > 0)||(currentDeltaAngle > 0 && lastDeltaAngle < 0)){
               return true;
            }

            lastDeltaAngle = currentDeltaAngle;
        }

        return false;

    }

    /**
     * Takes the given list by reference, with no duplicate check and no deltaAngle update.
     */
    public void setPoints(List<RoutePoint> points) {
        this.points = points;
    }

    /**
     * Moves the shared RoutePoint objects in place, so copies that share them also move; routes
     * from copy() do not.
     */
    public void translate(double dx, double dy) {

        for(RoutePoint routePoint : this.getPoints()){
            routePoint.x += dx;
            routePoint.y += dy;
        }
    }
}
