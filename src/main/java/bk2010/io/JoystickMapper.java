package bk2010.io;

/** SKELETON (issue 3) */
public class JoystickMapper {
}
