package win.nextbit.anynetgo.desktop
