/*
 * Transforms a coordinate from one named coordinate system to another by way of geographic
 * coordinates. Each name resolves to a definition that supplies an ellipsoid name, a projection
 * name, a datum-transformation name and a factor and offset per axis. Input values are unscaled,
 * converted to geographic, shifted through WGS84 with Helmert steps when the ellipsoids differ,
 * projected into the output system and rescaled. The static method resolves both systems on every
 * call. The constructor resolves them once into instance fields, and the instance methods reuse
 * those fields for the same steps.
 */
package com.ixvatro.efa.util.coords.transformation;

import com.ixvatro.efa.util.coords.CoordinateOutOfRangeException;
import com.ixvatro.efa.util.coords.GeocentricCoordinate;
import com.ixvatro.efa.util.coords.GeographicalCoordinateDecimal;
import com.ixvatro.efa.util.coords.definition.MdvCoordinateDefinition;
import com.ixvatro.efa.util.coords.definition.MdvCoordinateDefinitionHelper;
import com.ixvatro.efa.util.coords.ellipsoid.Ellipsoid;
import com.ixvatro.efa.util.coords.ellipsoid.EllipsoidParameter;
import com.ixvatro.efa.util.coords.ellipsoid.EllipsoidParameterHelper;
import com.ixvatro.efa.util.coords.projection.Projection;
import com.ixvatro.efa.util.coords.projection.ProjectionCoordinate;
import com.ixvatro.efa.util.coords.transformation.helmert.HelmertTransformation;
import com.ixvatro.efa.util.coords.transformation.helmert.HelmertTransformationParameterHelper;

/**
* Klasse zur Durchführung von Koordinatentransformationen
*/
public class CoordinateTransformer {

  // Diese Konstante ist nur einmal vorhanden und muss nicht immer neu
  // erstellt werden
  private static final Ellipsoid wgs84Ellipsoid = new Ellipsoid(EllipsoidParameterHelper
      .getEllpipsoidParameter("WGS_1984"));

  /**
   * Input side as resolved by the constructor; a null projection means the unscaled X and Y are
   * used directly as geographic values.
   */
  private Ellipsoid inputEllipsoid = null;
  private MdvCoordinateDefinition inputMdvCoordDefinition = null;
  private Projection inputProjection = null;

  /**
   * Output side; a null projection makes X the longitude and Y the latitude of the result.
   */
  private Ellipsoid outputEllipsoid = null;
  private MdvCoordinateDefinition outputMdvCoordDefinition = null;
  private Projection outputProjection = null;

  /**
   * Wrapper-Methode zur Durchführung von Koordinatentransformationen
   * @param inputCoordinate
   * @param inCoordinateSystem
   * @param inZone
   * @param outCoordinateSystem
   * @param outZone
   * @return transformierte Coordinate
   * @throws IllegalArgumentException
   * @throws CoordinateOutOfRangeException
   */
  public static Coordinate transformCoordinate(Coordinate inputCoordinate, String inCoordinateSystem, short inZone,
      String outCoordinateSystem, short outZone) throws IllegalArgumentException, CoordinateOutOfRangeException {
    // The same name (or two nulls) with equal zones, or with one zone Short.MAX_VALUE and the
    // other 0, returns a copy before any lookup, so unknown names pass through this case without
    // an exception.
    if (inCoordinateSystem == outCoordinateSystem
        || (inCoordinateSystem != null && inCoordinateSystem.equals(outCoordinateSystem))) {
      if ((inZone == Short.MAX_VALUE && outZone == 0) || (inZone == 0 && outZone == Short.MAX_VALUE)
          || inZone == outZone) {
        // Eingansraum ist gleich Ausgangsraum, daher entsprechende Kopie der
        // InputCoordinate
        // zurückgeben
        return new Coordinate(inputCoordinate);
      }
    }

    // Each lookup that returns null ends in an IllegalArgumentException naming the side and the
    // missing part, before any arithmetic.
    MdvCoordinateDefinition inputMdvCoordDefinition = MdvCoordinateDefinitionHelper
        .getMDVCoordinateDefinition(inCoordinateSystem);
    if (null == inputMdvCoordDefinition) {
      throw new IllegalArgumentException("unknown mdv coord definition for input coordinate");
    }

    EllipsoidParameter inputEllipsoidParameter = EllipsoidParameterHelper.getEllpipsoidParameter(inputMdvCoordDefinition
        .getEllipsoid());
    if (null == inputEllipsoidParameter) {
      throw new IllegalArgumentException("unknown ellipsoid for input coordinate");
    }

    Ellipsoid inputEllipsoid = new Ellipsoid(inputEllipsoidParameter);
    // A null projection here is treated as a geographic system in the steps below.
    Projection inputProjection = Projection.createProjection(inputEllipsoid, inputMdvCoordDefinition.getProjection());

    MdvCoordinateDefinition outputMdvCoordDefinition = MdvCoordinateDefinitionHelper
        .getMDVCoordinateDefinition(outCoordinateSystem);
    if (null == outputMdvCoordDefinition) {
      throw new IllegalArgumentException("unknown mdv coord definition for output coordinate");
    }

    EllipsoidParameter outputEllipsoidParameter = EllipsoidParameterHelper
        .getEllpipsoidParameter(outputMdvCoordDefinition.getEllipsoid());
    if (null == outputEllipsoidParameter) {
      throw new IllegalArgumentException("unknown ellipsoid for output coordinate");
    }

    // The output side is resolved after the input side, so when both names are unknown the input
    // error is reported.
    Ellipsoid outputEllipsoid = new Ellipsoid(outputEllipsoidParameter);
    Projection outputProjection = Projection.createProjection(outputEllipsoid, outputMdvCoordDefinition
        .getProjection());

    // Faktor und Offset des Eingangsraums entfernen, ohne die InputCoordinate zu verändern
    Coordinate scaledCoordinate = new Coordinate((inputCoordinate.getX() / inputMdvCoordDefinition.getXFactor())
        - inputMdvCoordDefinition.getXOffset(), (inputCoordinate.getY() / inputMdvCoordDefinition.getYFactor())
        - inputMdvCoordDefinition.getYOffset(), inputCoordinate.getZ());

    // Konvertiere Eingansdaten in geographische Koordinaten
    GeographicalCoordinateDecimal inputGeographicalCoordinate = null;
    // scaledCoordinate holds value/factor - offset per axis, e.g. factor 100000 and offset 0 turn
    // 950000 into 9.5; Z is not scaled. A projected system converts it to geographic, otherwise
    // the three values go straight into the geographic constructor.
    if (null != inputProjection) {
      inputGeographicalCoordinate = inputProjection.convertProjection2Geographical(new ProjectionCoordinate(
          scaledCoordinate.getX(), scaledCoordinate.getY(), scaledCoordinate.getZ()));
    } else {
      inputGeographicalCoordinate = new GeographicalCoordinateDecimal(scaledCoordinate.getX(), scaledCoordinate.getY(),
          scaledCoordinate.getZ());
    }

    // Only a projection returning null leads here.
    if (null == inputGeographicalCoordinate) {
      throw new IllegalArgumentException("input coordinate could not be transformed into a geographical coordinate");
    }

    // Stays the input point when the ellipsoid parameters are equal, or when the relevant
    // transformation names are "NONE".
    GeographicalCoordinateDecimal outputGeographicalCoordinate = inputGeographicalCoordinate;

    // Prüfe ob eine Koordinatentransformation benötigt wird
    if (!inputEllipsoid.getEllipsoidParameter().equals(outputEllipsoid.getEllipsoidParameter())) {

      // WGS84 is the pivot: a non-WGS84 input is moved onto WGS84 through geocentric coordinates
      // and a forward Helmert step, and a non-WGS84 output is reached by the inverse step from
      // WGS84. If one side already is WGS84, only the other step runs.
      GeocentricCoordinate geocentricCoordinate;

      if (!inputEllipsoid.getEllipsoidParameter().equals(wgs84Ellipsoid.getEllipsoidParameter())) {
        // Input System nicht WGS84
        if (!inputMdvCoordDefinition.getTransformation().equalsIgnoreCase("NONE")) {
          // outputGeographicalCoordinate still equals the input point here; the name test ignores
          // case, so "none" also skips the step.
          geocentricCoordinate = inputEllipsoid
              .convertGeographical2GeocentricCoordinate(outputGeographicalCoordinate);
          geocentricCoordinate = HelmertTransformation.helmertTransformation(geocentricCoordinate,
              HelmertTransformationParameterHelper.getHelmertTransformationParameter(inputMdvCoordDefinition
                  .getTransformation()));
          outputGeographicalCoordinate = wgs84Ellipsoid.convertGeocentric2GeographicalCoordinate(geocentricCoordinate);
        }
      }

      if (!outputEllipsoid.getEllipsoidParameter().equals(wgs84Ellipsoid.getEllipsoidParameter())) {
        // Output System nicht WGS84
        if (!outputMdvCoordDefinition.getTransformation().equalsIgnoreCase("NONE")) {
          // Starts from the previous result, which is the WGS84 point or, if the forward step was
          // skipped, the untouched input point.
          geocentricCoordinate = wgs84Ellipsoid
              .convertGeographical2GeocentricCoordinate(outputGeographicalCoordinate);
          geocentricCoordinate = HelmertTransformation.inverseHelmertTransformation(geocentricCoordinate,
              HelmertTransformationParameterHelper.getHelmertTransformationParameter(outputMdvCoordDefinition
                  .getTransformation()));
          outputGeographicalCoordinate = outputEllipsoid.convertGeocentric2GeographicalCoordinate(geocentricCoordinate);
        }
      }

    }

    Coordinate outputCoordinate = null;
    // Geographic output puts longitude in X and latitude in Y.
    if (null == outputProjection) {
      // Ausgang ist geographisch
      outputCoordinate = new Coordinate(outputGeographicalCoordinate.getLongitude(), outputGeographicalCoordinate
          .getLatitude(), outputGeographicalCoordinate.getHeight());
    } else {
      ProjectionCoordinate projectedCoordinate = outputProjection
          .convertGeographical2Projection(outputGeographicalCoordinate);
      outputCoordinate = new Coordinate(projectedCoordinate.getXValue(), projectedCoordinate.getYValue(),
          projectedCoordinate.getHeight());
    }
    // Output scaling reverses the input step as (value + offset) * factor, e.g. 9.5 with offset 0
    // and factor 100000 gives 950000; the height is not scaled.
    outputCoordinate.setX((outputCoordinate.getX() + outputMdvCoordDefinition.getXOffset())
        * outputMdvCoordDefinition.getXFactor());
    outputCoordinate.setY((outputCoordinate.getY() + outputMdvCoordDefinition.getYOffset())
        * outputMdvCoordDefinition.getYFactor());
    return outputCoordinate;
  }

  /**
   * Standard-Konstruktor
   * 
   * @param coordinateSystemInput Input-Raum in  Textform
   * @param coordinateSystemOutput Output-Raum in  Textform
   */
  public CoordinateTransformer(String coordinateSystemInput, String coordinateSystemOutput) {
    // Resolves and validates both systems once, throwing IllegalArgumentException on an unknown
    // name or ellipsoid, so a constructed instance has non-null definitions and ellipsoids; only
    // the projections may be null.
    inputMdvCoordDefinition = MdvCoordinateDefinitionHelper.getMDVCoordinateDefinition(coordinateSystemInput);
    if (null == inputMdvCoordDefinition) {
      throw new IllegalArgumentException("unknown mdv coord definition for input coordinate");
    }

    EllipsoidParameter inputEllipsoidParameter = EllipsoidParameterHelper.getEllpipsoidParameter(inputMdvCoordDefinition
        .getEllipsoid());
    if (null == inputEllipsoidParameter) {
      throw new IllegalArgumentException("unknown ellipsoid for input coordinate");
    }

    // Each side gets its own Ellipsoid, even for equal names; the checks below compare parameters,
    // not instances.
    inputEllipsoid = new Ellipsoid(inputEllipsoidParameter);
    inputProjection = Projection.createProjection(inputEllipsoid, inputMdvCoordDefinition.getProjection());

    outputMdvCoordDefinition = MdvCoordinateDefinitionHelper.getMDVCoordinateDefinition(coordinateSystemOutput);
    if (null == outputMdvCoordDefinition) {
      throw new IllegalArgumentException("unknown mdv coord definition for output coordinate");
    }

    // Ergebnis wird nicht verwendet
    outputMdvCoordDefinition.getProjection().toUpperCase().trim();

    EllipsoidParameter outputEllipsoidParameter = EllipsoidParameterHelper
        .getEllpipsoidParameter(outputMdvCoordDefinition.getEllipsoid());
    if (null == outputEllipsoidParameter) {
      throw new IllegalArgumentException("unknown ellipsoid for output coordinate");
    }

    outputEllipsoid = new Ellipsoid(outputEllipsoidParameter);
    outputProjection = Projection.createProjection(outputEllipsoid, outputMdvCoordDefinition.getProjection());
  }

/**
* Wrapper-Performes Coordinate Transformation
* @param InputCoord input coordinate
* @return Transformation result 
*/
public Coordinate transformCoordinate(Coordinate InputCoord) {
    // Zones 0 and 0 always meet the copy condition, so the input is copied whenever both sides
    // resolved to the same definition object.
    return transformCoordinate(InputCoord, (short) 0, (short) 0);
  }

/**
* Performes coordinate transformation
* @param InputCoordinate input coordinate as <code>Coordinate</code>
* @return transformed coordiante, type of <code>Coordinate</code>
* @throws java.lang.IllegalArgumentException
*/
public Coordinate transformCoordinate(Coordinate InputCoordinate, short iZoneIn, short iZoneOut)
      throws IllegalArgumentException, CoordinateOutOfRangeException {
    // These fields are assigned only in the constructor, which throws before leaving any of them
    // null.
    if ((null == inputMdvCoordDefinition) || (null == inputEllipsoid)) {
      throw new IllegalArgumentException("unknown mdv coord definition for input coordinate");
    }

    if ((null == outputMdvCoordDefinition) || (null == outputEllipsoid)) {
      throw new IllegalArgumentException("unknown mdv coord definition for output coordinate");
    }

    // Compares definition objects by reference, unlike the name comparison in the static method,
    // so the copy is returned only when the helper gave the same object for both names. The zones
    // only decide this case and do not configure the projections.
    if (inputMdvCoordDefinition == outputMdvCoordDefinition) {
      if ((iZoneIn == Short.MAX_VALUE && iZoneOut == 0) || (iZoneIn == 0 && iZoneOut == Short.MAX_VALUE)
          || iZoneIn == iZoneOut) {
        return new Coordinate(InputCoordinate); // Kopie der InputCoordinate
                                                // zurückgeben
      }
    }

    // Faktor und Offset des Eingangsraums entfernen, ohne die InputCoordinate zu verändern
    Coordinate scaledCoordinate = new Coordinate((InputCoordinate.getX() / inputMdvCoordDefinition.getXFactor())
        - inputMdvCoordDefinition.getXOffset(), InputCoordinate.getY() / inputMdvCoordDefinition.getYFactor()
        - inputMdvCoordDefinition.getYOffset(), InputCoordinate.getZ());

    // Konvertiere Eingansdaten in geographische Koordinaten
    GeographicalCoordinateDecimal inputGeographicalCoordinate = null;
    // Same unscaling and conversion to geographic as the static method, on the cached fields.
    if (null != inputProjection) {
      ProjectionCoordinate inputProjectionCoordinate = new ProjectionCoordinate(scaledCoordinate.getX(), scaledCoordinate
          .getY(), scaledCoordinate.getZ());
      inputGeographicalCoordinate = inputProjection.convertProjection2Geographical(inputProjectionCoordinate);
    } else {
      inputGeographicalCoordinate = new GeographicalCoordinateDecimal(scaledCoordinate.getX(), scaledCoordinate.getY(),
          scaledCoordinate.getZ());
    }

    // Only a projection returning null leads here.
    if (null == inputGeographicalCoordinate) {
      throw new IllegalArgumentException("input coordinate could not be transformed into a geographical coordinate");
    }

    GeographicalCoordinateDecimal outputGeographicalCoordinate = inputGeographicalCoordinate;

    if (!inputEllipsoid.getEllipsoidParameter().equals(outputEllipsoid.getEllipsoidParameter())) {
      // Input Ellipsoid ungleich Output Ellipsoid => Koordinatentransformation notwendig

      GeocentricCoordinate geocentricCoordinate;

      // A non-WGS84 input with a named transformation goes through the forward Helmert step onto
      // WGS84.
      if (!inputEllipsoid.getEllipsoidParameter().equals(wgs84Ellipsoid.getEllipsoidParameter())) {
        // Input System nicht WGS84

        if (!inputMdvCoordDefinition.getTransformation().equalsIgnoreCase("NONE")) {
          geocentricCoordinate = inputEllipsoid
              .convertGeographical2GeocentricCoordinate(outputGeographicalCoordinate);
          geocentricCoordinate = HelmertTransformation.helmertTransformation(geocentricCoordinate,
              HelmertTransformationParameterHelper.getHelmertTransformationParameter(inputMdvCoordDefinition
                  .getTransformation()));
          outputGeographicalCoordinate = wgs84Ellipsoid.convertGeocentric2GeographicalCoordinate(geocentricCoordinate);
        }
      }

      if (!outputEllipsoid.getEllipsoidParameter().equals(wgs84Ellipsoid.getEllipsoidParameter())) {
        // Output System nicht WGS84

        if (!outputMdvCoordDefinition.getTransformation().equalsIgnoreCase("NONE")) {
          // The inverse Helmert step starts from the WGS84 point, or from the untouched input if
          // the forward step was skipped.
          geocentricCoordinate = wgs84Ellipsoid
              .convertGeographical2GeocentricCoordinate(outputGeographicalCoordinate);
          geocentricCoordinate = HelmertTransformation.inverseHelmertTransformation(geocentricCoordinate,
              HelmertTransformationParameterHelper.getHelmertTransformationParameter(outputMdvCoordDefinition
                  .getTransformation()));
          outputGeographicalCoordinate = outputEllipsoid.convertGeocentric2GeographicalCoordinate(geocentricCoordinate);
        }
      }

    }

    Coordinate outputCoordinate = null;
    // Geographic output puts longitude in X and latitude in Y.
    if (null == outputProjection) {
      outputCoordinate = new Coordinate(outputGeographicalCoordinate.getLongitude(), outputGeographicalCoordinate
          .getLatitude(), outputGeographicalCoordinate.getHeight());
    } else {
      ProjectionCoordinate projectedCoordinate = outputProjection
          .convertGeographical2Projection(outputGeographicalCoordinate);
      outputCoordinate = new Coordinate(projectedCoordinate.getXValue(), projectedCoordinate.getYValue(),
          projectedCoordinate.getHeight());
    }

    // Offset is added before the factor is applied, the reverse order of the input step; Z is not
    // scaled.
    outputCoordinate.setX((outputCoordinate.getX() + outputMdvCoordDefinition.getXOffset())
        * outputMdvCoordDefinition.getXFactor());
    outputCoordinate.setY((outputCoordinate.getY() + outputMdvCoordDefinition.getYOffset())
        * outputMdvCoordDefinition.getYFactor());
    return outputCoordinate;
  }
}
