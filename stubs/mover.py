#!/usr/bin/env python3
"""Stand-in for mover.py, the robot's controller that moves its hardware.

On a robot, mover.py is a device program (not rebuilt here) that
talvitec.test.robots.robot.LazyRobotMover starts from the working directory,
with the robot's ROS prefix as its only, optional, argument.  This plain
stand-in moves nothing: it only tracks the pose the commands would give.

Protocol (one JSON object per line on stdin, one JSON line answered on stdout):
  started                           -> {"ready": true, "prefix": ..., "x": 0.0, "y": 0.0, "heading": 0.0}
  {"d": metres}                     -> drive along the heading, answer the pose
  {"angle": degrees}                -> turn (positive = left), answer the pose
  {"onetime": true, "quit": true}   -> answer the pose, then exit
The pose is x, y in metres and heading in degrees (0 = along x, 90 = along y).
It also exits when its input ends, i.e. when the Java program that started it stops.
"""

import json
import math
import sys


def answer(obj):
	sys.stdout.write(json.dumps(obj) + "\n")
	sys.stdout.flush()


def pose(x, y, heading):
	# round away float noise such as 6e-17 and -0.0
	return {"x": round(x, 6) + 0.0, "y": round(y, 6) + 0.0, "heading": round(heading, 6) + 0.0}


def main():
	prefix = sys.argv[1] if len(sys.argv) > 1 else ""
	x, y, heading = 0.0, 0.0, 0.0
	answer(dict(ready=True, prefix=prefix, **pose(x, y, heading)))
	while True:
		line = sys.stdin.readline()
		if not line:
			break
		try:
			command = json.loads(line)
			if not isinstance(command, dict):
				raise ValueError("not a JSON object")
			angle = float(command.get("angle", 0.0))
			d = float(command.get("d", 0.0))
		except ValueError as e:
			answer(dict(error=str(e), **pose(x, y, heading)))
			continue
		heading = (heading + angle) % 360.0
		x += d * math.cos(math.radians(heading))
		y += d * math.sin(math.radians(heading))
		answer(pose(x, y, heading))
		if command.get("quit"):
			break


if __name__ == "__main__":
	main()
