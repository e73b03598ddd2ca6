/*
 * Holds a Chinese chess position as a 10×9 grid of integer codes and checks moves against each
 * piece's rules. Pieces coded 1 to 7 start at the top rows and move toward larger y; pieces coded
 * 11 to 17 start at the bottom and move toward smaller y. Each x is a column and each y a row.
 * isValidMove dispatches on the piece code to one rule method per piece type. The rule methods
 * share countPiecesBetween and getLineDirection for straight-line blocking, and tryMove applies a
 * move only after it passes. isKingInCheck and getGameResult scan the whole grid to find the
 * generals.
 */
package CynoTra;

//中国象棋棋盘：保存棋子位置并判断走子规则
public class ChessBoard {

	//行数与列数
	private int rowCount;  
	private int columnCount;
	/**
	 * Indexed as board[row][column], so board[y][x]; 0 is an empty square and any other value is a
	 * piece code.
	 */
	private int[][] board = new int[10][9];  
	/**
	 * The counts are read after resetBoard fills the array, giving rowCount 10 and columnCount 9.
	 */
	public ChessBoard() {
		resetBoard();
		rowCount = board.length;
		columnCount = board[1].length;
	}

	//初始化棋盘上棋子位置的值
	public void resetBoard() {
		// 1~7 一方：
		// 兵：7
		// 车：5
		// 象: 3
		// 马：4
		// 帅：1
		// 仕：2
		// 炮：6

		// 11~17 另一方：
		// 兵：17
		// 车：15
		// 象: 13
		// 马：14
		// 帅：11
		// 仕：12
		// 炮：16

		//==================创建==================
		//行1
		board[0][0] = 5;board[0][1] = 4;
		board[0][2] = 3;board[0][3] = 2;
		board[0][4] = 1;board[0][5] = 2;
		board[0][6] = 3;board[0][7] = 4;
		board[0][8] = 5;
		//行2
		for (int i = 0;i<9;i++) {
			board[1][i] = 0;//空
		}
		//行3
		board[2][0] = 0;board[2][1] = 6;
		board[2][2] = 0;board[2][3] = 0;
		board[2][4] = 0;board[2][5] = 0;
		board[2][6] = 0;board[2][7] = 6;
		board[2][8] = 0;
		//行4
		board[3][0] = 7;board[3][1] = 0;
		board[3][2] = 7;board[3][3] = 0;
		board[3][4] = 7;board[3][5] = 0;
		board[3][6] = 7;board[3][7] = 0;
		board[3][8] = 7;
		//行5
		for (int i = 0;i<9;i++) {
			board[4][i] = 0;//空
		}
		//行6
		for (int i = 0;i<9;i++) {
			board[5][i] = 0;//空
		}
		//行7
		board[6][0] = 17;board[6][1] = 0;
		board[6][2] = 17;board[6][3] = 0;
		board[6][4] = 17;board[6][5] = 0;
		board[6][6] = 17;board[6][7] = 0;
		board[6][8] = 17;
		//行8
		board[7][0] = 0;board[7][1] = 16;
		board[7][2] = 0;board[7][3] = 0;
		board[7][4] = 0;board[7][5] = 0;
		board[7][6] = 0;board[7][7] = 16;
		board[7][8] = 0;
		//行9
		for (int i = 0;i<9;i++) {
			board[8][i] = 0;//空
		}
		//行10			
		board[9][0] = 15;board[9][1] = 14;
		board[9][2] = 13;board[9][3] = 12;
		board[9][4] = 11;board[9][5] = 12;
		board[9][6] = 13;board[9][7] = 14;
		board[9][8] = 15;
		//=======================================
	}

	//移动一个棋子
	private void movePiece(int x1,int y1,int x2,int y2){
		// The source is copied before it is cleared. A move onto its own square would leave 0
		// there, but no rule in isValidMove accepts a zero-length move.
		board[y2][x2] = board[y1][x1];
		board[y1][x1] = 0;
	}

	/**
	 * 以下函数的作用是根据棋盘上存在的位置获得棋盘上[x][y] 的指定位置的 int 值
	 */
	public int[][] getBoard(){
		// Returns the live array rather than a copy, so a caller writing into it changes this
		// board directly.
		return board;
	}
	/**
	 * x is the column and y the row, in the same order as the move methods.
	 */
	public int getPiece(int x,int y) {
		// Example: getPiece(4, 0) reads board[0][4], which holds 1 after resetBoard.
		return board[y][x];
	}

	//将帅：在九宫内横竖走一格；与对方将帅同列且中间无子时可直接吃掉对方将帅
	private boolean canMoveGeneral(int x1,int y1,int x2, int y2) {
		// Side 1 is confined to columns 3–5 and rows 0–2, and side 11 to columns 3–5 and rows 7–9.
		// The facing rule skips that bound. Example: with 1 at (4,0), 11 at (4,9) and column 4
		// empty between them, countPiecesBetween returns 0 and the capture is allowed. At the
		// start, the pawns on rows 3 and 6 make it 2.
		boolean isAbleMove = false;
		//1号将帅
		if (board[y1][x1] == 1) {
			//要移动至的位置：只能是空格或对方棋子
			if(board[y2][x2] > 10 || board[y2][x2] == 0) {
				//x 3~5  y 0~2
				if( x2 >= 3 && x2 <= 5 && y2>= 0 && y2<= 2) {
					isAbleMove = isStepMove(x1,y1,x2,y2);
				//将帅对面
				} else if(x2 == x1 && board[y2][x2] == 11){
					//中间不能有棋子
					if (countPiecesBetween(x1,y1,x2,y2) == 0) {
						isAbleMove = true;
					}
				}
			}
		//11号将帅
		} else if(board[y1][x1] == 11){
			//要移动至的位置：只能是空格或对方棋子
			if(board[y2][x2] < 10) {
				//x 3~5  y 7~9  
				if( x2 >= 3 && x2 <= 5 && y2>= 7 && y2<= 9) {
					isAbleMove = isStepMove(x1,y1,x2,y2);
				}else if(x2 == x1 && board[y2][x2]==1){
					//中间不能有棋子
					if (countPiecesBetween(x1,y1,x2,y2) == 0) {
						isAbleMove = true;
					}
				}
			}
		}
		return isAbleMove;
	}

	//横向或纵向移动一格
	private boolean isStepMove(int x1,int y1,int x2,int y2) {
		// Accepts exactly one orthogonal step. Example: (4,0)→(4,1) passes, while the diagonal
		// (4,0)→(5,1) fails both tests.
		if ((y1 == y2 && Math.abs(x1 - x2) == 1)
				||(x1 == x2 && Math.abs(y1 - y2) == 1)) {			
			return true;
		} else {
			return false;
		}
	}
	
	//检测仕
	private boolean canMoveAdvisor(int x1,int y1,int x2, int y2) {
		// An advisor moves exactly one square diagonally and must stay inside its own side's
		// palace. Example: 2 at (3,0) may go to (4,1).
		boolean isAbleMove = false;
		//2号仕
		if (board[y1][x1] == 2) {
			// 仕只能在x 3~5 y 0~2内移动
			if ( x2 >= 3 && x2 <= 5 && y2>= 0 && y2<= 2) {
				//目标格子要么空闲，要么是对方棋子
				if (board[y2][x2] > 10 || board[y2][x2] == 0) {
					//现位置与目标位置：斜走一格
					if( Math.abs(x1 - x2) == 1 && Math.abs(y1 - y2) == 1 ){
						isAbleMove = true;
					}
				}			 
			}
		//12号仕
		} else if (board[y1][x1] == 12) {
			//只能移动x 3~5  y 7~9内
			if ( x2 >= 3 && x2 <= 5 && y2>= 7 && y2<= 9) {
				if( Math.abs(x1 - x2) == 1 && Math.abs(y1 - y2) == 1 && (board[y2][x2] < 10)){
					isAbleMove = true;
				}
			}			
		}
		return isAbleMove;
	}
	//检测能否走“田”字（棋子3、13）：四个斜向各走两格，田字中心须无子
	private boolean canMoveElephant(int x1,int y1,int x2, int y2) {
		boolean isAbleMove = false;
		//防止越界		
		if (x2 < 0 || y2 < 0 || x2 >= 9 || y2 > 9) {
			//超出棋盘,无法移动	
		} else {
			if(x2 == x1 - 2&&y2 == y1 - 2 && board[y1-1][x1-1] == 0) {//左上
				isAbleMove = true;
			} else if(x2 == x1 + 2&&y2 == y1 - 2 && board[y1-1][x1+1] == 0) {//右上
				isAbleMove = true;
			} else if(x2 == x1 + 2&&y2 == y1 + 2 && board[y1+1][x1 + 1] == 0) {//右下
				isAbleMove = true;
			} else if(x2 == x1 - 2&&y2 == y1 + 2 && board[y1+1][x1 - 1] == 0) {//左下
				isAbleMove = true;	
			} else {
				isAbleMove = false;
			}
		}
		if (isAbleMove) {	
			//1~10为一方，11以上为另一方；象不能过河
			if (board[y1][x1] == 3) {
				//要移动至的位置：只能是空格或对方棋子
				if((board[y2][x2] > 10 || board[y2][x2] == 0) && y2 <= 4) {
				} else {
					isAbleMove = false;
				}
			} else if(board[y1][x1] == 13){
				//只能移动至对方棋子或空格
				if(board[y2][x2] < 10 && y2 >= 5) {
				} else {
					isAbleMove = false;
				}
			}			
		}	
		return isAbleMove;
	}
	//检测能否走“日”字（棋子4、14）：八个方向，蹩脚处须无子
	private boolean canMoveHorse(int x1,int y1,int x2, int y2) {
		boolean isAbleMove = false;
		//防止越界	
		if (x2 < 0 || y2 < 0 || x2 >= 9 || y2 > 9) {
			//超出范围
		} else {
			// The blocking leg is the orthogonal neighbour in the direction of the two-square
			// stride. Example: 4 at (1,0) going to (2,2) needs board[1][1] to be 0.
			if(x2 == x1 - 1&&y2 == y1 - 2 && board[y1-1][x1]==0) {//上方脚点
				isAbleMove = true;
			} else if(x2 == x1 + 1&&y2 == y1 - 2 && board[y1-1][x1]==0) {//上方脚点
				isAbleMove = true;
			} else if(x2 == x1 + 1&&y2 == y1 + 2 && board[y1+1][x1]==0) {//下方脚点
				isAbleMove = true;
			} else if(x2 == x1 - 1&&y2 == y1 + 2 && board[y1+1][x1]==0) {//下方脚点
				isAbleMove = true;
			} else if(x2 == x1 - 2&&y2 == y1 - 1 && board[y1][x1-1]==0) {  //左方脚点
				isAbleMove = true;
			} else if(x2 == x1 + 2&&y2 == y1 - 1 && board[y1][x1+1]==0) {//右方脚点
				isAbleMove = true;
			} else if(x2 == x1 - 2&&y2 == y1 + 1 && board[y1][x1-1]==0) //左方脚点
			{
				isAbleMove = true;
			} else if(x2 == x1 + 2&&y2 == y1 + 1 && board[y1][x1+1]==0) //右方脚点
			{
				isAbleMove = true;	
			} else {
				isAbleMove = false;
			}
		}
		if (isAbleMove) {	
			if (board[y1][x1] == 4) {				
				//要移动至的位置：只能是空格或对方棋子
				if(board[y2][x2] > 10 || board[y2][x2] == 0) {

				} else {
					isAbleMove = false;
				}
			} else if(board[y1][x1] == 14){
				if(board[y2][x2] < 10) {

				} else {
					isAbleMove = false;
				}
			}			
		}
		return isAbleMove;
	}
	private boolean canMoveRook(int x1, int y1, int x2, int y2) {
		boolean isAbleMove = false;
		//防止越界		
		if (x2 < 0 || y2 < 0 || x2 >= 9 || y2 >= 10) {
			//超出棋盘,无法移动	
		} else {
			//只能直线移动
			if((x2 == x1 || y2 == y1)) {
				//中间不能有棋子
				if (countPiecesBetween(x1,y1,x2,y2) == 0) {
					isAbleMove = true;	
				}
			}
		}
		if (isAbleMove) {	
			if (board[y1][x1] == 5) {
				//目标为空或对方棋子
				if(board[y2][x2] > 10 || board[y2][x2] == 0) {

				} else {
					isAbleMove = false;
				}
			} else if (board[y1][x1] == 15) {
				if(board[y2][x2] < 10) {
					//目标为空或对方棋子
				} else {
					isAbleMove = false;
				}
			}			
		}
		return isAbleMove;
	}
	//炮：隔一个棋子吃对方棋子，或在中间无子时移动到空格
	private boolean canMoveCannon(int x1, int y1, int x2, int y2) {
		boolean isAbleMove = false;
		//防止越界		
		if (x2 < 0 || y2 < 0 || x2 >= 9 || y2 > 9) {
			//超出棋盘,无法移动	
		} else {
			//只能直线移动
			if((x2 == x1 || y2 == y1)) {
				// The piece count is tested below, because its meaning depends on whether the
				// target is empty or a capture.
				isAbleMove = true;	
			}
		}
		if (isAbleMove) {	
			// Example: 6 at (1,2) targeting 14 at (1,9) at the start. Rows 3–8 of column 1 hold
			// only 16, so the count is 1 and the capture is allowed.
			if (board[y1][x1] == 6) {
				//目标是对方棋子，且中间有且只有一个棋子
				if(board[y2][x2] > 10 && countPiecesBetween(x1,y1,x2,y2) == 1) {
					//吃子
				} else {
					//否则目标须为空且中间无子
					if (board[y2][x2] == 0 && countPiecesBetween(x1,y1,x2,y2) == 0) {
						
					} else {
						isAbleMove = false;
					}
				}
			} if (board[y1][x1] == 16) {
				// The extra != 0 test is needed because values below 10 include empty squares,
				// which may only be entered with no screen between.
				if(board[y2][x2] < 10 && countPiecesBetween(x1,y1,x2,y2) == 1 && board[y2][x2] != 0) {
					//吃子
				} else {
					if (board[y2][x2] == 0 && countPiecesBetween(x1,y1,x2,y2) == 0) {
						
					} else {
						isAbleMove = false;
					}
				}
			}			
		}
		return isAbleMove;
	}
	//检测能否移动兵
	//兵不过河时不能横着走。
	private boolean canMovePawn(int x1, int y1, int x2, int y2) {
		boolean isAbleMove = false;
		//防止越界		
		if (x2 < 0 || y2 < 0 || x2 >= 9 || y2 > 9) {
			//超出棋盘,无法移动	
		} else {
			//行兵
			if (board[y1][x1] == 7) {
				//未过河兵
				if (y1 < 5) {
					//目标格子要么空闲，要么是对方棋子
					if (board[y2][x2] > 10 || board[y2][x2] == 0) {
						//未过河时不能走横着
						if(x2 == x1 && (y2 - y1) ==1){
							isAbleMove = true;
						}
					}
				} else {//对岸
					//目标格子要么空闲，要么是对方棋子
					if (board[y2][x2] > 10 || board[y2][x2] == 0) {
						//横走一格或向前一格
						if( (y1 == y2 && Math.abs(x1 - x2) == 1) 
							|| (x2 == x1 && (y2 - y1) ==1)){
							isAbleMove = true;
						}					 
					}
				}	
			} else if (board[y1][x1] == 17) {
				//未过河,只能一直向前，不能横走也不能后退
				if (y1 > 4) {
					if (board[y2][x2] < 10) {//目标为空或者是对方棋子
						if(x2 == x1 && (y1 - y2) == 1){							
							isAbleMove = true;
						}											
					}
				}
				else {//已过河
					if (board[y2][x2] < 10) {
						if( (y1 == y2 && Math.abs(x1 - x2) == 1)
							|| (x2 == x1 && (y1 - y2) == 1)){
							isAbleMove = true;
						}					 
					}
				}
			}			
		}
		return isAbleMove;
	}

	//尝试将某个棋子移动到指定位置。
	public void tryMove(int x1,int y1,int x2,int y2) {
		// An illegal request is ignored without any signal. Callers that need to know the outcome
		// should call isValidMove first.
		if (isValidMove(x1,y1,x2,y2)) {
			movePiece(x1,y1,x2,y2);
		}
	}

	/*
	 * 判断从(x1,y1)到(x2,y2)的走法是否符合该棋子的走子规则，
	 * 不能走到已有自己棋的位置。
	 */
	public boolean isValidMove(int x1,int y1,int x2,int y2) { 
		boolean isAbleMove = false;
		// Only the source coordinates are checked here. An empty square or an unknown code matches
		// no case and yields false.
		if (y1 >= 0 && x1 >= 0 ) {
			switch(board[y1][x1]){
			case 1:
			case 11:
				if (canMoveGeneral(x1,y1,x2,y2)) {
					isAbleMove = true;
				}                             
				break;                      
			case 2:
			case 12:
				if (canMoveAdvisor(x1,y1,x2,y2)) {
					isAbleMove = true;      
				}                             
				break;                      
			case 3:
			case 13:
				if (canMoveElephant(x1,y1,x2,y2)) {
					isAbleMove = true;      
				}                             
				break;                      
			case 4:
			case 14:
				if (canMoveHorse(x1,y1,x2,y2)) {
					isAbleMove = true;
				}                             
				break;                      
			case 5:
			case 15:
				if (canMoveRook(x1,y1,x2,y2)) {
					isAbleMove = true;
				}                             
				break;                      
			case 6:
			case 16:
				if (canMoveCannon(x1,y1,x2,y2)) {
					isAbleMove = true;
				}                             
				break;                      
			case 7:
			case 17:
				if (canMovePawn(x1,y1,x2,y2)) {
					isAbleMove = true;
				}                             
				break;                      
			}//end of switch
		}
		return isAbleMove;
	}

	/**
	 * 统计两点所在直线之间（不含两端）的棋子数
	 * 两点重合或不在一条直线上时返回 -1
	 */
	private int countPiecesBetween(int x1,int y1,int x2,int y2) {
		int value = -1;
		// In directions 1 and 4 the walk moves along the column from the start. Direction 2 walks
		// right from the destination and direction 3 walks right from the start, so in each case
		// only the squares strictly between the two points are counted.
		switch (getLineDirection(x1,y1,x2,y2)) {
			//从下往上
			case 1:  //x1 == x2
				value = 0;
				for (int k=1;k<Math.abs(y1 - y2);k++) {
					//查看起点到终点中间是否有棋子
					if (board[y1-k][x1] != 0) {
						value++;
					}
				}
				break;
			//向左
			case 2: //y1 == y2
				value = 0;
				// Example: from (8,9) to (0,9), k runs from 1 to 7 over x = 1 to 7.
				for (int k=1;k<Math.abs(x1 - x2);k++) {
					if (board[y2][x2+k] != 0) {
						value++;
					}
				}
				break;
			//向右
			case 3: 
				value = 0;
				for (int k=1;k<Math.abs(x1 - x2);k++) {
					if (board[y1][x1+k] != 0) {
						value++;
					}
				}
				break;
			case 4:  //x1 == x2
				//从上往下
				value = 0;
				for (int k=1;k<Math.abs(y1 - y2);k++) {
					if (board[y1+k][x1] != 0) {
						value++;
					}
				}
				break;
		}
		return value;
	}

	/**
	 * 获得两点方向
	 * 1上 x1==x2,y2<y1
	 * 2左 y1==y2,x2<x1
	 * 3右 y1==y2,x2>x1
	 * 4下 x1==x2,y2>y1
	 * 0 两点不在一条直线上
	 * -1 两点相同
	 */
	private int getLineDirection(int x1,int y1,int x2,int y2) {
		if (x1 == x2 && y1 == y2) {
			return -1;
		}
		int direction = 0;
		// y grows downward, so "up" here means a decreasing row index.
		if (x1 == x2 && y1 > y2) {
			direction = 1;
		}else if (x1 > x2 && y1 == y2) {
			direction = 2;
		}else if (x1 < x2 && y1 == y2) {
			direction = 3;
		}else if (x1 == x2 && y1 < y2) {
			direction = 4;
		}
		return direction;
	}

	//判断是否有非将帅棋子可以走到任一方将帅的位置（将军）
	public boolean isKingInCheck() {
		boolean inCheck = false;
		//两方将帅的位置（行*9+列）
		int redCastle = findPiece(11);
		int blackCastle = findPiece(1);
		for(int i=0;i<board.length;i++) {
			for (int j=0;j<board[i].length;j++) {
				// Every rule method refuses a capture of its own side's code, so only opposing
				// pieces can reach a general here. The generals are excluded, so two generals
				// facing each other do not count as check.
				if (isNonKingPiece(board[i][j])) {
					if ((redCastle == -1 ? false : (isValidMove(j, i, redCastle % 9, redCastle / 9)))
							|| (blackCastle == -1 ? false : isValidMove(j, i, blackCastle % 9, blackCastle / 9))) {	
						inCheck = true;
						break;
					}
				}
			}
		}
		return inCheck;
	}

	/*
	 * 判断是否不是将帅（也不是空格）
	 */
	private boolean isNonKingPiece(int v) {
		return !(v == 1 || v == 11 || v == 0);
	}
	/*
	 * 查找某个棋子的位置，返回 行*9+列，找不到返回 -1
	 */
	private int findPiece(int piece) {
		// The scan runs in row-major order and returns the first match.
		int index = -1;	
		for(int i=0;i<board.length;i++) {
			for (int j=0;j<board[i].length;j++) {
				if (board[i][j] == piece) {
					index = 9*i + j;	
					return index;
				}
			}
		}		
		return index;
	}

	/*
	 * 对局结果
	 * 0	两方将帅都在
	 * 1	只剩11号将帅
	 * 2	只剩1号将帅
	 */
	public int getGameResult() {
		// The result is also 0 when both generals are missing.
		int result = 0;
		if (hasPiece(11) && !hasPiece(1)){
			result = 1;
		}else if(!hasPiece(11) && hasPiece(1)){
			result = 2;
		}
		return result;
	}

	/*
	 * 辅助判断是否有某棋子
	 */
	private boolean hasPiece(int piece) {
		boolean have = false;
		for(int i=0;i<board.length;i++) {
			for (int j=0;j<board[i].length;j++) {
				if (board[i][j] == piece) {
					have = true;	
					break;	
				}
			}
		}		
		return have;
	}
	public static void main(String[] args) {
		// Builds one board and discards it.
		new ChessBoard();
	}	
}
